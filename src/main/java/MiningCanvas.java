import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas that owns all game state. renderScreen draws the current gameState and,
 * during play, also advances the mission.
 * Canvas that keeps game state in byte tables. Actor rows hold kind in [0] (0 means an empty
 * slot), cell x and y in [1] and [2], a state or counter in [4], a timer in [5] and a variant in
 * [6].
 * Game canvas: effect rendering, occupation grid updates, alien movement and
 * target assignment.
 */
public class MiningCanvas
    extends FullCanvas
    implements Runnable
{

    public MiningCanvas(Mining2MIDlet parent, Display display)
    {
        loopRunning = true;
        musicOn = true;
        try {
            dataStream = getClass().getResourceAsStream("/1.mid");
            music = Manager.createPlayer(dataStream, "audio/midi");
        }
        catch(MediaException e) {
            System.out.println(e.toString());
        }
        catch(IOException e) {
            System.out.println("2");
        }

        // setLoopCount(-1) repeats the tune without end. If the player was not created, music is
        // null and the resulting exception is swallowed here.
        if(musicOn) {
            try {
                music.setLoopCount(-1);
                music.start();
            }
            catch(Exception e) {  }
        }
        random = null;
        gameThread = null;
        recordStore = null;
        mode = 0;
        difficulty = 1;
        missionCol = 1;
        missionPage = 0;
        missionsPerPage = 0;

        energy = 9000;
        maxEnergy = 9000;
        money = 200;
        maxMoney = 9999;
        moneyGoal = 400;

        credits = 0;
        totalScore = 0;
        level = 1;
        messageTimer = 0;
        maxLevel = 99;
        depletionPulses = 15;
        pulseInterval = 20;
        alienLevel = 0;
        selectedIndex = 0;
        confirmOpen = false;
        smallScreen = false;
        compact = false;
        compactOffset = 0;
        hudScroll = 0;
        repairInterval = 4;
        midlet = parent;
        this.display = display;
        textBank = new LocalizedStrings();
        // Height is fixed at 319 rather than read from the canvas. So compact stays false, and
        // smallScreen depends only on a width below 150.
        screenHeight = 319;
        screenWidth = super.getWidth();
        if(screenHeight < 255)
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        else
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if(screenHeight < 160 || screenWidth < 150)
            smallScreen = true;
        else
            smallScreen = false;
        if(screenHeight < 100)
        {
            compact = true;
            compactOffset = 16;
        } else
        {
            compact = false;
            compactOffset = 0;
        }
        lineHeight = 25;
        measureText = "";
        mapWidth = 0;
        // find how many characters fit on one text line
        do
        {
            measureText += "X";
            if(screenWidth > 120 && font.stringWidth(measureText) < screenWidth - 50)
                fittingChars = (byte)mapWidth;
            if(screenWidth < 121 && font.stringWidth(measureText) < screenWidth - 18)
                fittingChars = (byte)mapWidth;
            mapWidth++;
        } while(mapWidth < 30);
        // For example, a 240 px width gives 7.
        missionsPerPage = screenWidth / 34;
        cellHeight = 16;
        cellWidth = 16;
        // For example, a 240 px width gives 15 columns and offsetX 0. Height 319 gives 19 rows and
        // offsetY (319-304)/2 = 7, centring the grid.
        viewCols = (byte) (screenWidth / cellWidth);
        viewRows = (byte) (screenHeight / cellHeight);
        offsetX = (screenWidth - viewCols * cellWidth) / 2;
        offsetY = (screenHeight - viewRows * cellHeight) / 2;
        mapWidth = 70;
        mapHeight = 49;
        cursorCol = 2;
        // The view starts at the bottom of the map: scrollY = 49 - 19 = 30, with the cursor two
        // rows above the lowest visible row.
        cursorRow = viewRows - 2;
        scrollX = 0;
        scrollY = mapHeight - viewRows;
        random = new Random();
        tiles = new byte[51][51];
        unitMap = new byte[51][51];
        units = new byte[51][17];
        buildingMap = new byte[51][51];
        buildings = new byte[51][7];
        enemyBases = new byte[51][7];
        alienMap = new byte[51][51];
        aliens = new byte[51][17];
        effects = new byte[51][12];

        unitStats = new byte[11][7];
        alienStats = new byte[11][7];
        gatheredUnits = new byte[26];
        activeSectors = new byte[5][5];
        sectorLinks = new int[5][5][10];
        upgradesBought = new byte[11];
        upgradePrices = new int[11];
        missionStates = new byte[15];
        missionStats = new byte[15][5];
        recordBytes = new byte[25];
        highScores = new int[4];
        constructionBars = new byte[10][3];
        particles = new short[100][6];
        messageCodes = new int[20];
        messageArgs = new int[20];
        hintShown = new byte[10];
        menuItems = new String[60];
        pieceImages = new Image[6][4];
        menuColumns = 3;
        cellSize = screenWidth / 16;
        bottomMargin = screenHeight / 5;
        if(compact)
            bottomMargin = 2;
        // With height 319, this is (319 - 63 - 31 + 0) / 25 = 9 rows.
        listRows = (screenHeight - bottomMargin - 31 + compactOffset) / lineHeight;
        if(compact)
            bottomMargin = 2;
        highlightRow = 0;
        listScroll = 0;
        measureText = "";
        // upgradesBought is still freshly allocated here, all zeros, so only the base costs apply at
        // this point.
        initTables();
        loadScore();
    }

    public void start()
    {
        if(guardKey4 != GuardTable.keys[4])
            return;
        // The title image is loaded before the thread starts, so it is ready for the first frame.
        titleImage = loadImage("/titel.png");
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Returns null when the resource cannot be read.
     */
    private static Image loadImage(String s)
    {
        if(guardKey2 != GuardTable.keys[2])
            return null;
        Image image = null;
        try
        {
            image = Image.createImage(s);
        }
        catch(IOException e) { }
        return image;
    }

    private void setMessage(int id)
    {
        if(guardKey7 != GuardTable.keys[7])
            return;
        int lineStart = 0;
        int pos = 0;
        int breakAt = 0;
        String msg =  textBank.getText(id);
        // Clears every slot so lines from a longer earlier message do not linger.
        for(int line = 0; line < 60; line++)
            menuItems[line] = " ";

        int slot = 3;
        // wrap the text into lines of at most fittingChars characters
        while(pos < msg.length() - 1)
        {
            pos++;
            if(msg.charAt(pos) == ' ')
                breakAt = pos + 1;
            if(pos - lineStart > fittingChars || pos == msg.length() - 1)
            {
                if(breakAt == lineStart)
                    breakAt = pos;
                menuItems[slot] = msg.substring(lineStart, breakAt);
                pos = lineStart = breakAt;
                slot++;
            }
        }

        rowIndex = 0;
        // This counts the three leading slots plus the wrapped lines.
        lineCount = slot;
        lineIndex = 0;
    }

    public void stop()
    {
        if(guardKey2 != GuardTable.keys[2])
            return;
        gameThread = null;
    }


    public void run()
    {
        if(guardKey3 != GuardTable.keys[3])
            return;
        int frameTime = 50;
        Thread thread = Thread.currentThread();
        try
        {
        do
        {
            // stop() clears gameThread, and the field is volatile, so the loop exits on its next
            // pass.
            if(thread != gameThread)
                break;
            if(loopRunning) {
                repaint();
        	long time = System.currentTimeMillis();
	        if(!paused)
	        	updateCursor();

        	// Advances 2 per frame, reaching 100 after 50 frames, about 2.5 s at the 50 ms pace.
        	if(loadProgress < 100)
        		loadProgress += 2;
                repaint();
        	if(gameState == 0) {
                repaint();
        		// Images load lazily while gameState is 0. Each is requested only while its field
        		// is null, so one that fails to load is retried on every frame.
        		if(unitImage1 == null)
        			unitImage1 = loadImage("/unit01.png");
        		if(unitImage2 == null)
        			unitImage2 = loadImage("/unit02.png");
        		if(unitImage3 == null)
        			unitImage3 = loadImage("/unit03.png");
        		if(unitImage4 == null)
        			unitImage4 = loadImage("/unit04.png");
        		if(enemyImage == null)
        			enemyImage = loadImage("/enemy01.png");
        		if(buildingsImageA == null)
        			buildingsImageA = loadImage("/buildings0a.png");
        		if(buildingsImageB == null)
        			buildingsImageB = loadImage("/buildings0b.png");
        		if(objectsImage == null)
        			objectsImage = loadImage("/objects01.png");
        		if(upgradeImage == null)
        			upgradeImage = loadImage("/upgrade_all.png");
        		if(instructorImage == null)
        			instructorImage = loadImage("/instructor.png");
        		if(starsImage == null)
        			starsImage = loadImage("/sterne.png");
        		for(int y = 0; y < 4; y++)
        			for(int x = 0; x < 6; x++)
        				if(((y != 1) || (x != 1)) && ((y != 2) || (x != 2)))
        					if(pieceImages[x][y] == null)
        						pieceImages[x][y] = loadImage("/piece" + x + "" + y + ".png");
                        repaint();
        	}
                repaint();
            time = System.currentTimeMillis() - time;
            // Frame pacing at 50 ms. If the work took 12 ms, the thread waits the remaining 38 ms;
            // if it ran over, it only yields.
            if(time < frameTime)
            {
                // wait() needs the monitor of this. A notify on this object can end the wait
                // early.
                synchronized(this)
                {
                    wait(frameTime - time);
                }
            }
            else
            {
                Thread.yield();
            }
            repaint();
	        }
            else
            {
                // paused: wait out a frame rather than spin
                synchronized(this)
                {
                    wait(frameTime);
                }
            }
        }
        while(true);
        }
        catch(InterruptedException e) { }
    }

    /**
     * Synchronized on this, the same monitor the game loop waits on.
     */
    private synchronized void updateCursor()
    {
        if(guardKey3 != GuardTable.keys[3])
            return;
        if(gameState == 2 && cooldown == 0)
        {
            // A step that would take the cursor outside 0..mapHeight or 0..mapWidth is cancelled
            // before it is applied.
            if(scrollY + cursorRow + cursorDy > mapHeight)
                cursorDy = 0;
            if(scrollY + cursorRow + cursorDy < 0)
                cursorDy = 0;
            if(scrollX + cursorCol + cursorDx > mapWidth)
                cursorDx = 0;
            if(scrollX + cursorCol + cursorDx < 0)
                cursorDx = 0;
            // The cursor moves inside the view until it reaches an edge. At the edge the map
            // scrolls instead, so the cursor stays on screen.
            if(cursorDx == 1)
                if(cursorCol < viewCols - 1)
                    cursorCol++;
                else
                if(cursorCol == viewCols - 1)
                    scrollX++;
            if(cursorDx == -1)
                if(cursorCol > 0)
                    cursorCol--;
                else
                if(cursorCol == 0)
                    scrollX--;
            if(cursorDy == 1)
                if(cursorRow < viewRows - 1)
                    cursorRow++;
                else
                if(cursorRow == viewRows - 1)
                    scrollY++;
            if(cursorDy == -1)
                if(cursorRow > 0)
                    cursorRow--;
                else
                if(cursorRow == 0)
                    scrollY--;
        }
        // Called once per frame unless paused, so cooldown counts frames and never drops below 0.
        cooldown--;
        if(cooldown < 0)
            cooldown = 0;
    }

    private int randomInt(int i)
    {
        if(guardKey6 != GuardTable.keys[6])
            return 0;
        int j = random.nextInt();
        // Returns 0..i-1 and needs i > 0. When i is 0 the modulo throws ArithmeticException.
        if(j < 0)
            j *= -1;
        return j % i;
    }

    /**
     * Writes the decimal digits of 0..999999 without leading zeros.
     */
    private String formatNumber(int i)
    {
        if(guardKey1 != GuardTable.keys[1])
            return null;
        int j = 0;
        String s = "";
        if(i >= 100000)
        {
            s += (char)(48 + i / 100000);
            i -= (i / 100000) * 100000;
            j = 1;
        }
        // j marks that a higher digit has been written, so inner zeros are kept. For example,
        // 10203 gives "10203" rather than "123".
        if(i >= 10000 || j == 1)
        {
            s += (char)(48 + i / 10000);
            i -= (i / 10000) * 10000;
            j = 1;
        }
        if(i >= 1000 || j == 1)
        {
            s += (char)(48 + i / 1000);
            i -= (i / 1000) * 1000;
            j = 1;
        }
        if(i >= 100 || j == 1)
        {
            s += (char)(48 + i / 100);
            i -= (i / 100) * 100;
            j = 1;
        }
        if(i >= 10 || j == 1)
        {
            s += (char)(48 + i / 10);
            i -= (i / 10) * 10;
        }
        // The last digit is always written, so 0 yields "0".
        s += (char)(48 + i);
        return s;
    }



    private void initTables()
    {
        if(guardKey1 != GuardTable.keys[1])
            return;
        // Every base value is written on each call before the upgradesBought overrides, so rerunning
        // this rebuilds the tables from scratch rather than stacking changes.
        unitStats[1][0] = 127;
        unitStats[1][1] = 8;
        unitStats[1][2] = 12;
        unitStats[1][3] = 3;
        unitStats[1][4] = 3;
        unitStats[1][5] = 1;
        unitStats[1][6] = 10;
        unitStats[2][0] = 30;
        unitStats[2][1] = 4;
        unitStats[2][2] = 6;
        unitStats[2][3] = 4;
        unitStats[2][4] = 4;
        unitStats[2][5] = 5;
        unitStats[2][6] = 15;
        unitStats[3][0] = 20;
        unitStats[3][1] = 12;
        unitStats[3][2] = 40;
        unitStats[3][3] = 6;
        unitStats[3][4] = 14;
        unitStats[3][5] = 8;
        unitStats[3][6] = 20;
        unitStats[4][0] = 40;
        unitStats[4][1] = 6;
        unitStats[4][2] = 12;
        unitStats[4][3] = 3;
        unitStats[4][4] = 3;
        unitStats[4][5] = 1;
        unitStats[4][6] = 20;
        unitStats[9][0] = 127;
        unitStats[9][1] = 6;
        unitStats[9][2] = 100;
        unitStats[9][3] = 1;
        unitStats[9][4] = 1;
        unitStats[9][5] = 0;
        unitStats[9][6] = 10;
        unitStats[10][0] = 10;
        unitStats[10][1] = 4;
        unitStats[10][2] = 100;
        unitStats[10][3] = 1;
        unitStats[10][4] = 1;
        unitStats[10][5] = 0;
        unitStats[10][6] = 15;
        unitStats[5][0] = 100;
        unitStats[5][1] = 100;
        unitStats[5][2] = 5;
        unitStats[5][3] = 4;
        unitStats[5][4] = 3;
        unitStats[5][5] = 0;
        unitStats[5][6] = 25;
        unitStats[6][0] = 100;
        unitStats[6][1] = 100;
        unitStats[6][2] = 40;
        unitStats[6][3] = 6;
        unitStats[6][4] = 14;
        unitStats[6][5] = 5;
        unitStats[6][6] = 15;
        unitStats[7][0] = 100;
        unitStats[7][1] = 100;
        unitStats[7][2] = 5;
        unitStats[7][3] = 4;
        unitStats[7][4] = 8;
        unitStats[7][5] = 0;
        unitStats[7][6] = 15;
        depletionPulses = 15;
        upgradePrices[0] = 50;
        upgradePrices[1] = 100;
        upgradePrices[2] = 150;
        upgradePrices[3] = 250;
        upgradePrices[4] = 350;
        upgradePrices[5] = 500;
        upgradePrices[6] = 750;
        upgradePrices[7] = 1000;
        upgradePrices[8] = 1250;
        if(upgradesBought[0] == 1)
        {
            unitStats[1][1] = 6;
            unitStats[2][1] = 3;
            unitStats[3][1] = 10;
            unitStats[9][1] = 5;
            unitStats[10][1] = 3;
        }
        if(upgradesBought[2] == 1)
        {
            unitStats[1][4] = 4;
            unitStats[4][4] = 4;
        }
        if(upgradesBought[3] == 1)
        {
            unitStats[5][2] = 3;
            unitStats[6][2] = 24;
            unitStats[7][2] = 3;
        }
        if(upgradesBought[4] == 1)
            depletionPulses = 18;
        if(upgradesBought[5] == 1)
        {
            unitStats[1][0] = 127;
            unitStats[2][0] = 40;
            unitStats[3][0] = 26;
            unitStats[4][0] = 43;
            units[9][0] = 20;
            units[10][0] = 13;
        }
        if(upgradesBought[6] == 1)
        {
            unitStats[3][2] = 26;
            unitStats[6][2] = 26;
            // This must follow the upgradesBought[3] block. With both levels done, the value ends at 18
            // rather than 24 or 26.
            if(upgradesBought[3] == 1)
                unitStats[6][2] = 18;
        }
        if(upgradesBought[7] == 1)
        {
            unitStats[2][3] = 5;
            unitStats[2][4] = 6;
            unitStats[2][5] = 6;
        }
        if(upgradesBought[8] == 1)
        {
            // These increments run after the base values above have been reassigned, so repeated
            // calls do not accumulate. With upgradesBought[7], unitStats[2][3] goes 4 to 5 to 6;
            // without it, it stays at 4.
            unitStats[1][3]++;
            unitStats[4][3]++;
            unitStats[5][3]++;
            unitStats[7][3]++;
            if(upgradesBought[7] == 1)
                unitStats[2][3]++;
        }
        // The byte cast wraps above 127, so alienLevel must stay at most 8 for row 1 (40+80=120)
        // and at most 6 for row 2 (65+60=125).
        alienStats[1][0] = (byte)(40 + alienLevel * 10);
        alienStats[1][1] = 12;
        alienStats[1][2] = 10;
        alienStats[1][3] = 3;
        alienStats[1][4] = (byte)(2 + alienLevel);
        alienStats[1][5] = 1;
        alienStats[1][6] = 10;
        alienStats[2][0] = (byte)(65 + alienLevel * 10);
        alienStats[2][1] = 10;
        alienStats[2][2] = 10;
        alienStats[2][3] = 3;
        alienStats[2][4] = (byte)(3 + alienLevel);
        alienStats[2][5] = 1;
        alienStats[2][6] = 10;
        missionStats[0][0] = 1;
        missionStats[0][1] = 8;
        missionStats[0][2] = 13;
        missionStats[0][3] = 45;
        missionStats[1][0] = 2;
        missionStats[1][1] = 16;
        missionStats[1][2] = 25;
        missionStats[1][3] = 50;
        missionStats[2][0] = 1;
        missionStats[2][1] = 9;
        missionStats[2][2] = 16;
        missionStats[2][3] = 40;
        missionStats[3][0] = 2;
        missionStats[3][1] = 12;
        missionStats[3][2] = 65;
        missionStats[3][3] = 65;
        missionStats[4][0] = 3;
        missionStats[4][1] = 25;
        missionStats[4][2] = 39;
        missionStats[4][3] = 90;
        missionStats[5][0] = 3;
        missionStats[5][1] = 20;
        missionStats[5][2] = 45;
        missionStats[5][3] = 60;
        missionStats[6][0] = 2;
        missionStats[6][1] = 12;
        missionStats[6][2] = 50;
        missionStats[6][3] = 50;
        missionStats[7][0] = 2;
        missionStats[7][1] = 16;
        missionStats[7][2] = 60;
        missionStats[7][3] = 75;
        missionStats[8][0] = 3;
        missionStats[8][1] = 25;
        missionStats[8][2] = 36;
        missionStats[8][3] = 70;
        missionStats[9][0] = 3;
        missionStats[9][1] = 25;
        missionStats[9][2] = 80;
        missionStats[9][3] = 100;
    }

    /**
     * Returns the menu selection and scroll to the top.
     */
    public void reset()
    {
        if(guardKey1 != GuardTable.keys[1])
            return;
        choice = 0;
        listScroll = 0;
        highlightRow = 0;
    }

   public void paint(Graphics graphics) {
      // integrity check against the guard table
      if (guardKeyC != GuardTable.keys[7]) {
         return;
      }

      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, this.screenWidth, 320);
      // loadProgress drives the splash. Below 20 it shows net.png, below 40 sp.png, and below 60
      // the loading bar. From 60 to 64 it switches to the menu (state 9) and releases both images
      // for the collector. From 65 on the game screen is drawn.
      if (this.loadProgress < 65) {
         try {
            // The images are loaded only once. If loading throws, the stack trace is printed and
            // drawing goes on.
            if (this.bgImage == null) {
               this.bgImage = Image.createImage("/net.png");
            }

            if (this.logoImage == null) {
               this.logoImage = Image.createImage("/sp.png");
            }
         } catch (IOException ex) {
            ex.printStackTrace();
         }

         graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, 0, this.screenWidth, 320);
         if (this.loadProgress < 20) {
            graphics.setColor(255, 0, 0);
            graphics.drawImage(this.bgImage, (this.getWidth() - this.bgImage.getWidth()) / 2, (this.getHeight() - this.bgImage.getHeight()) / 2, 0);
         } else if (this.loadProgress < 40) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, this.screenWidth, 320);
            graphics.setColor(255, 0, 0);
            graphics.drawImage(this.logoImage, (this.getWidth() - this.logoImage.getWidth()) / 2, (this.getHeight() - this.logoImage.getHeight()) / 2, 0);
         } else if (this.loadProgress < 60) {
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(0);
            // The text is centred on the screen's midline.
            graphics.drawString("\u8f7d\u5165\u4e2d...", this.screenWidth / 2, 156, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(8421504);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // The outline sits 10 px below a 48-px block centred vertically. It is 93 wide with a
            // 91-px interior.
            graphics.drawRect(this.screenWidth / 2 - 30, (this.getHeight() - 48) / 2 + 48 + 10, 93, 6);
            graphics.setColor(16777215);
            graphics.setColor(55555);
            // The width is 2*(loadProgress - 15). At 40 it is 50 px, and at 59 it is 88 px, which
            // stays inside the outline.
            graphics.fillRect(this.screenWidth / 2 - 30 + 1, (this.getHeight() - 48) / 2 + 48 + 11, (this.loadProgress - 15) * 60 / 30, 4);
            graphics.setColor(16777215);
         } else {
            this.gameState = 9;
            this.panel = 80;
            this.bgImage = null;
            this.logoImage = null;
            // The splash images are dropped before the menu starts so their memory can be
            // reclaimed.
            System.gc();
         }
      } else {
         this.renderScreen(graphics);
      }

   }

   public void keyPressed(int keyCode) {
      if (drawGuard != GuardTable.keys[1]) {
         return;
      }

      int action = 0;
      int target = 99;
      // Any key skips the splash ahead: below 10 jumps to 10, and below 20 jumps to 20.
      if (this.loadProgress < 10) {
         this.loadProgress = 10;
      } else if (this.loadProgress < 20) {
         this.loadProgress = 20;
      }

      // The key codes are the FullCanvas soft and arrow keys: -7 and -6 are the soft keys, -5 is
      // select, and -1 to -4 are up, down, left and right. The ASCII digits 48–57 are the number
      // keys. Keys 2/4/6/8 mirror the arrows, and 5 mirrors select.
      switch(keyCode) {
      case -7:
         // On the map, unless fast forward set pulseInterval to 1, the right soft key toggles
         // pause. In state 999 it resumes the map.
         if (this.gameState == 2 && this.pulseInterval > 1) {
            this.loopRunning = !this.loopRunning;
            this.paused = !this.paused;
         } else if (this.gameState == 999 && this.paused) {
            this.paused = false;
            this.gameState = 2;
         }

         if (this.gameState == 444) {
            this.menuIndex = 0;
            this.gameState = 9;
            this.reset();
            this.panel = 80;
         } else if (this.gameState == 555) {
            this.menuIndex = 0;
            this.gameState = 9;
            this.reset();
            this.panel = 80;
         }

         // rightSoftKeyHeld stays true only while this key is held, because keyReleased clears it.
         this.rightSoftKeyHeld = true;
         break;
      case -6:
         if (this.paused) {
            return;
         }

         if (this.gameState == 2 && this.pulseInterval > 1) {
            this.menuIndex = 0;
            this.gameInProgress = true;
            this.gameState = 9;
            this.reset();
            this.panel = 80;
            break;
         }

         action = 5;
         break;
      case 9:
      case KEY_NUM7:
         break;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
         // While not paused, these codes fall into the nested switch and match nothing there, so
         // they leave every field unchanged.
         if (this.paused) {
            return;
         }
      default:
         // direction and select keys
         switch(keyCode) {
         case -5:
            if (this.paused) {
               return;
            }

            action = 5;
            break;
         case -4:
            if (this.paused) {
               return;
            }

            this.cursorDx = 1;
            // Left and right wrap the menu index over 0–4, or over 0–5 when gameInProgress is set.
            if (!this.gameInProgress) {
               if (this.menuIndex == 4) {
                  this.menuIndex = 0;
               } else if (this.menuIndex < 5) {
                  ++this.menuIndex;
               }
            } else if (this.menuIndex == 5) {
               this.menuIndex = 0;
            } else if (this.menuIndex < 5) {
               ++this.menuIndex;
            }
            break;
         case -3:
            if (this.paused) {
               return;
            }

            this.cursorDx = -1;
            if (!this.gameInProgress) {
               if (this.menuIndex == 0) {
                  this.menuIndex = 4;
               } else if (this.menuIndex > -1) {
                  --this.menuIndex;
               }
            } else if (this.menuIndex == 0) {
               this.menuIndex = 5;
            } else if (this.menuIndex > -1) {
               --this.menuIndex;
            }
            break;
         case -2:
            if (this.paused) {
               return;
            }

            this.cursorDy = 1;
            break;
         case -1:
            if (this.paused) {
               return;
            }

            this.cursorDy = -1;
            break;
         default:
            break;
         }
         break;
      case KEY_STAR:
         if (this.paused) {
            return;
         }
         break;
      case KEY_NUM0:
         if (this.paused) {
            return;
         }
         break;
      case KEY_NUM1:
         if (this.paused) {
            return;
         }

         action = 1;
         // Key 1 cycles the area-selection phase 0→2→3→0. Phases 1, 4 and 5 are not changed here.
         if (this.actionPhase == 3) {
            this.actionPhase = 0;
         } else if (this.actionPhase == 2) {
            this.actionPhase = 3;
         } else if (this.actionPhase == 0) {
            this.actionPhase = 2;
         }
         break;
      case KEY_NUM2:
         if (this.paused) {
            return;
         }

         this.cursorDy = -1;
         action = 2;
         break;
      case KEY_NUM3:
         if (this.paused) {
            return;
         }

         action = 3;
         break;
      case KEY_NUM4:
         if (this.paused) {
            return;
         }

         this.cursorDx = -1;
         if (!this.gameInProgress) {
            if (this.menuIndex == 0) {
               this.menuIndex = 4;
            } else if (this.menuIndex > -1) {
               --this.menuIndex;
            }
         } else if (this.menuIndex == 0) {
            this.menuIndex = 5;
         } else if (this.menuIndex > -1) {
            --this.menuIndex;
         }
         break;
      case KEY_NUM5:
         if (this.paused) {
            return;
         }

         action = 5;
         break;
      case KEY_NUM6:
         if (this.paused) {
            return;
         }

         this.cursorDx = 1;
         if (!this.gameInProgress) {
            if (this.menuIndex == 4) {
               this.menuIndex = 0;
            } else if (this.menuIndex < 5) {
               ++this.menuIndex;
            }
         } else if (this.menuIndex == 5) {
            this.menuIndex = 0;
         } else if (this.menuIndex < 5) {
            ++this.menuIndex;
         }
         break;
      case KEY_NUM8:
         if (this.paused) {
            return;
         }

         this.cursorDy = 1;
         break;
      case KEY_NUM9:
         if (this.paused) {
            return;
         }
         break;
      }

      if (this.gameState != 1 && this.gameState != 9) {
         if (this.gameState == 2) {
            // keep the cursor inside the map
            if (this.scrollY + this.cursorRow + this.cursorDy > this.mapHeight) {
               this.cursorDy = 0;
            }

            if (this.scrollY + this.cursorRow + this.cursorDy < 0) {
               this.cursorDy = 0;
            }

            if (this.scrollX + this.cursorCol + this.cursorDx > this.mapWidth) {
               this.cursorDx = 0;
            }

            if (this.scrollX + this.cursorCol + this.cursorDx < 0) {
               this.cursorDx = 0;
            }

            // The cursor moves inside the view until it reaches an edge. Further steps scroll the
            // view, so scrollX + cursorCol is always the map column under the cursor.
            if (this.cursorDx == 1) {
               if (this.cursorCol < this.viewCols - 1) {
                  ++this.cursorCol;
               } else if (this.cursorCol == this.viewCols - 1) {
                  ++this.scrollX;
               }

               // Every cursor step sets cooldown to 2.
               this.cooldown = 2;
            }

            if (this.cursorDx == -1) {
               if (this.cursorCol > 0) {
                  --this.cursorCol;
               } else if (this.cursorCol == 0) {
                  --this.scrollX;
               }

               this.cooldown = 2;
            }

            if (this.cursorDy == 1) {
               if (this.cursorRow < this.viewRows - 1) {
                  ++this.cursorRow;
               } else if (this.cursorRow == this.viewRows - 1) {
                  ++this.scrollY;
               }

               this.cooldown = 2;
            }

            if (this.cursorDy == -1) {
               if (this.cursorRow > 0) {
                  --this.cursorRow;
               } else if (this.cursorRow == 0) {
                  --this.scrollY;
               }

               this.cooldown = 2;
            }

            if (action == 5) {
               if (this.actionPhase == 0) {
                  if (this.unitMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] > 0) {
                     this.selectedUnit = this.unitMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow];
                     this.actionPhase = 1;
                     // Each hint is shown once: hintShown[1] for unit types 9–10 and hintShown[3] for
                     // types 1–8. Setting the flag to 1 stops it from repeating.
                     if (this.hintShown[1] == 0 && (this.units[this.selectedUnit][0] == 9 || this.units[this.selectedUnit][0] == 10)) {
                        this.hintShown[1] = 1;
                        this.setMessage(1001);
                        this.gameState = 6;
                        action = 0;
                     }

                     if (this.hintShown[3] == 0 && this.units[this.selectedUnit][0] > 0 && this.units[this.selectedUnit][0] < 9) {
                        this.hintShown[3] = 1;
                        this.setMessage(1003);
                        this.gameState = 6;
                        action = 0;
                     }
                  } else if (this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] > 50) {
                     if (this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] > 50 && this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] < 90) {
                        target = 99;

                        // Scans live buildings 1–40 for one covering the cursor cell, its left and
                        // right neighbours, or the row below. The last match wins, and target stays
                        // 99 when none matches. The handlers below act only on target < 99.
                        for(int idx = 1; idx <= 40; ++idx) {
                           if (this.buildings[idx][0] > 0 && (this.buildings[idx][1] == this.cursorCol + this.scrollX && this.buildings[idx][2] == this.cursorRow + this.scrollY || this.buildings[idx][1] == this.cursorCol + this.scrollX + 1 && this.buildings[idx][2] == this.cursorRow + this.scrollY || this.buildings[idx][1] == this.cursorCol + this.scrollX - 1 && this.buildings[idx][2] == this.cursorRow + this.scrollY || this.buildings[idx][1] == this.cursorCol + this.scrollX && this.buildings[idx][2] == this.cursorRow + this.scrollY + 1 || this.buildings[idx][1] == this.cursorCol + this.scrollX + 1 && this.buildings[idx][2] == this.cursorRow + this.scrollY + 1 || this.buildings[idx][1] == this.cursorCol + this.scrollX - 1 && this.buildings[idx][2] == this.cursorRow + this.scrollY + 1)) {
                              target = idx;
                           }
                        }
                     }

                     if (this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] > 90 && this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] < 100) {
                        target = 99;

                        // For buildingMap values 91–99 only the cursor cell and the cell below are
                        // checked.
                        for(int idx = 1; idx <= 40; ++idx) {
                           if (this.buildings[idx][0] > 0 && (this.buildings[idx][1] == this.cursorCol + this.scrollX && this.buildings[idx][2] == this.cursorRow + this.scrollY || this.buildings[idx][1] == this.cursorCol + this.scrollX && this.buildings[idx][2] == this.cursorRow + this.scrollY + 1)) {
                              target = idx;
                           }
                        }
                     }

                     if (this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] > 50 && this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] < 60 && target < 99) {
                        // A building above 100 is capped at 100, and its slot 4 takes the current
                        // menu choice. Such a building opens panel 20, and one already at or below
                        // 100 opens panel 21. The 71–79 block below uses 30/31 in the same way.
                        if (this.buildings[target][5] > 100) {
                           this.buildings[target][4] = (byte)this.choice;
                           this.buildings[target][5] = 100;
                           action = 0;
                           this.gameState = 3;
                           this.reset();
                           this.actionPhase = 0;
                           this.selectedBuilding = target;
                           this.panel = 20;
                        } else if (this.buildings[target][5] <= 100) {
                           action = 0;
                           this.gameState = 3;
                           this.reset();
                           this.actionPhase = 0;
                           this.panel = 21;
                        }
                     }

                     if (this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] > 70 && this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] < 80 && target < 99) {
                        if (this.buildings[target][5] > 100) {
                           this.buildings[target][4] = (byte)this.choice;
                           this.buildings[target][5] = 100;
                           action = 0;
                           this.gameState = 3;
                           this.reset();
                           this.actionPhase = 0;
                           this.selectedBuilding = target;
                           this.panel = 30;
                        } else if (this.buildings[target][5] <= 100) {
                           action = 0;
                           this.gameState = 3;
                           this.reset();
                           this.actionPhase = 0;
                           this.panel = 31;
                        }
                     }

                     if (this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] > 90 && this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] < 95 && target < 99 && this.buildings[target][6] == 0) {
                        action = 0;
                        this.gameState = 3;
                        this.reset();
                        this.selectedBuilding = target;
                        this.actionPhase = 0;
                        this.panel = 40;
                     }
                  }
               } else if (this.actionPhase == 1) {
                  // a unit is selected: send it to the cell under the cursor
                  if (this.alienMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] > 0) {
                     // Order codes in slot 2: 2 means go to an alien (slot 6 holds the alienMap
                     // value), 4 means attack (slot 6 holds the enemy index), and 1 means plain
                     // move. Slots 8 and 9 hold the target cell.
                     this.units[this.selectedUnit][2] = 2;
                     this.units[this.selectedUnit][6] = this.alienMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow];
                     this.units[this.selectedUnit][8] = (byte)(this.scrollX + this.cursorCol);
                     this.units[this.selectedUnit][9] = (byte)(this.scrollY + this.cursorRow);
                     this.actionPhase = 0;
                  } else if (this.buildingMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] > 100) {
                     this.units[this.selectedUnit][2] = 4;
                     int enemyIndex = 99;

                     for(int idx = 1; idx <= 40; ++idx) {
                        // Checks a live enemy's 2x2 footprint: the cursor cell, the cell to its
                        // right, the cell below and the cell below-right. The last matching index
                        // is kept; cleared records keep their old place and are skipped.
                        if (this.enemyBases[idx][0] > 0 && (this.enemyBases[idx][1] == this.cursorCol + this.scrollX && this.enemyBases[idx][2] == this.cursorRow + this.scrollY || this.enemyBases[idx][1] == this.cursorCol + this.scrollX + 1 && this.enemyBases[idx][2] == this.cursorRow + this.scrollY || this.enemyBases[idx][1] == this.cursorCol + this.scrollX && this.enemyBases[idx][2] == this.cursorRow + this.scrollY + 1 || this.enemyBases[idx][1] == this.cursorCol + this.scrollX + 1 && this.enemyBases[idx][2] == this.cursorRow + this.scrollY + 1)) {
                           enemyIndex = idx;
                        }
                     }

                     this.units[this.selectedUnit][6] = (byte)enemyIndex;
                     this.units[this.selectedUnit][8] = this.enemyBases[enemyIndex][1];
                     this.units[this.selectedUnit][9] = this.enemyBases[enemyIndex][2];
                     this.actionPhase = 0;
                  } else if (this.alienMap[this.scrollX + this.cursorCol][this.scrollY + this.cursorRow] == 0) {
                     this.units[this.selectedUnit][2] = 1;
                     this.units[this.selectedUnit][8] = (byte)(this.scrollX + this.cursorCol);
                     this.units[this.selectedUnit][9] = (byte)(this.scrollY + this.cursorRow);
                     this.actionPhase = 0;
                     // A type 9 or 10 unit sent back onto its own slot 4/5 cell opens panel 10
                     // instead of only moving.
                     if (this.scrollX + this.cursorCol == this.units[this.selectedUnit][4] && this.scrollY + this.cursorRow == this.units[this.selectedUnit][5] && (this.units[this.selectedUnit][0] == 9 || this.units[this.selectedUnit][0] == 10)) {
                        action = 0;
                        this.gameState = 3;
                        this.panel = 10;
                        this.reset();
                        this.actionPhase = 0;
                     }
                  }
               } else if (this.actionPhase != 2 && this.actionPhase != 3) {
                  if (this.actionPhase == 4 || this.actionPhase == 5) {
                     // move the gathered units into the area around the cursor
                     int slot = 0;
                     // The radius and the row-major walk match the gather pass, so slot k is the
                     // same offset from the cursor in both passes. A unit gathered one cell
                     // up-left of the old cursor is sent one cell up-left of the new one.
                     int radius = this.actionPhase - 3;

                     for(int row = this.scrollY + this.cursorRow - radius; row <= this.scrollY + this.cursorRow + radius; ++row) {
                        for(int col = this.scrollX + this.cursorCol - radius; col <= this.scrollX + this.cursorCol + radius; ++col) {
                           if (col >= 0 && col <= this.mapWidth && row >= 0 && row <= this.mapHeight && this.gatheredUnits[slot] > 0) {
                              // Targets are stored as bytes, so a coordinate above 127 wraps
                              // negative. Map coordinates must stay within byte range for the
                              // order to land where meant.
                              this.units[this.gatheredUnits[slot]][8] = (byte)col;
                              this.units[this.gatheredUnits[slot]][9] = (byte)row;
                              this.units[this.gatheredUnits[slot]][2] = 1;
                           }

                           ++slot;
                        }
                     }

                     this.actionPhase = 0;
                  }
               } else {
                  // gather the units in the area around the cursor
                  for(int slot = 0; slot <= 25; ++slot) {
                     this.gatheredUnits[slot] = 0;
                  }

                  int slot = 0;
                  // Key 1 cycles actionPhase 0→2→3→0. Phase 2 gives radius 1 (a 3x3 square, slots
                  // 0–8) and phase 3 gives radius 2 (a 5x5 square, slots 0–24). Clearing slots
                  // 0–25 wipes everything either size can write.
                  int radius = this.actionPhase - 1;
                  // gatheredCount counts the units found here. If it stays 0 the selection is
                  // dropped below.
                  this.gatheredCount = 0;

                  for(int row = this.scrollY + this.cursorRow - radius; row <= this.scrollY + this.cursorRow + radius; ++row) {
                     for(int col = this.scrollX + this.cursorCol - radius; col <= this.scrollX + this.cursorCol + radius; ++col) {
                        if (col >= 0 && col <= this.mapWidth && row >= 0 && row <= this.mapHeight && this.unitMap[col][row] > 0) {
                           // Empty cells leave their slot at 0, which the move pass skips. The
                           // slot counter still advances for them, so the offsets stay aligned.
                           this.gatheredUnits[slot] = this.unitMap[col][row];
                           ++this.gatheredCount;
                        }

                        ++slot;
                     }
                  }

                  if (this.gatheredCount > 0) {
                     // Phases 2 and 3 become 4 and 5. The move pass takes actionPhase - 3 as its
                     // radius, so it walks the same square that was gathered.
                     this.actionPhase += 2;
                  }

                  if (this.gatheredCount == 0) {
                     this.actionPhase = 0;
                  }
               }
            }
         }
      } else if (this.gameState == 9) {
         // choice stays within 0..maxChoice. highlightRow stays within 0..listRows-1, and
         // listScroll scrolls the list when highlightRow would leave that range.
         if (this.cursorDy == -1 && this.choice > 0) {
            --this.choice;
            --this.highlightRow;
            if (this.highlightRow < 0) {
               --this.listScroll;
               ++this.highlightRow;
            }
         }

         if (this.cursorDy == 1 && this.choice < this.maxChoice) {
            ++this.choice;
            ++this.highlightRow;
            if (this.highlightRow >= this.listRows) {
               ++this.listScroll;
               --this.highlightRow;
            }
         }

         if (action == 5 || this.shouldUpdate) {
            this.handleMenuSelection();
         }

         action = 0;
      }

      if (this.gameState == 3 || this.gameState == 5) {
         if (this.panel >= 60 && this.panel <= 69 && !this.smallScreen) {
            // Panels 60–69 form rows of three. Up/down step by 3 and left/right by 1. Up needs at
            // least 63, so 60–62 stay put. Down clamps at 69, so 68 + 3 = 71 becomes 69.
            if (this.cursorDy == -1 && this.panel >= 63) {
               this.panel -= 3;
            }

            if (this.cursorDy == 1) {
               this.panel += 3;
               if (this.panel > 69) {
                  this.panel = 69;
               }
            }

            if (this.cursorDx == 1 && this.panel >= 60 && this.panel <= 68) {
               ++this.panel;
            }

            if (this.cursorDx == -1 && this.panel >= 61 && this.panel <= 69) {
               --this.panel;
            }

            if (action == 5 || this.shouldUpdate) {
               this.handleMenuSelection();
            }

            action = 0;
            this.shouldUpdate = false;
         } else {
            if (this.cursorDy == -1 && this.choice > 0) {
               --this.choice;
               --this.highlightRow;
               if (this.highlightRow < 0) {
                  --this.listScroll;
                  ++this.highlightRow;
               }
            }

            if (this.cursorDy == 1 && this.choice < this.maxChoice) {
               ++this.choice;
               ++this.highlightRow;
               if (this.highlightRow >= this.listRows) {
                  ++this.listScroll;
                  --this.highlightRow;
               }
            }

            if (this.cursorDx == 1 && this.panel >= 60 && this.panel <= 68) {
               ++this.panel;
            }

            if (this.cursorDx == -1 && this.panel >= 61 && this.panel <= 69) {
               --this.panel;
            }

            if (action == 5 || this.shouldUpdate) {
               this.handleMenuSelection();
            }

            action = 0;
            this.shouldUpdate = false;
         }
      }

      if (this.gameState == 6) {
         // step through the queued messages
         if (action == 5) {
            action = 0;
            // Select advances through the queued messages. Passing messageCount returns to the map
            // (state 2).
            ++this.messageIndex;
            if (this.messageIndex > this.messageCount) {
               this.gameState = 2;
            } else {
               this.setMessage(this.messageCodes[this.messageIndex]);
            }
         }

         // Scrolling stops three rows before lineCount, so the last three rows stay on screen.
         if (this.cursorDy == 1 && this.rowIndex < this.lineCount - 3) {
            ++this.rowIndex;
         }

         if (this.cursorDy == -1 && this.rowIndex > 0) {
            --this.rowIndex;
         }
      }

      if (this.gameState == 4) {
         this.panel = 80;
         this.maxChoice = 1;
         // The level index is missionCol + missionPage. missionCol stays in 1..missionsPerPage-1, and
         // hitting either edge pages instead. Moving left only while the sum is above 0 and right
         // only while it is below 9 keeps the index in 0..9.
         if (this.cursorDx == -1 && this.missionCol + this.missionPage > 0) {
            --this.missionCol;
            if (this.missionCol < 1) {
               this.missionCol = 1;
               --this.missionPage;
            }
         }

         if (this.cursorDx == 1 && this.missionCol + this.missionPage < 9) {
            ++this.missionCol;
            if (this.missionCol >= this.missionsPerPage) {
               this.missionCol = this.missionsPerPage - 1;
               ++this.missionPage;
            }
         }

         // Only a free mission (missionStates 0) loads, and levels are numbered from 1, so index 0 loads
         // level 1.
         if (action == 5 && this.missionStates[this.missionCol + this.missionPage] == 0) {
            this.level = this.missionCol + this.missionPage + 1;
            this.loadLevel(this.level, 0);
         }
      }

   }

   protected void keyReleased(int keyCode) {
      // Releasing any key ends the move. Movement is one step per press or repeat, never
      // continuous from a held state.
      if (guardKeyC != GuardTable.keys[7]) {
         return;
      }

      this.cursorDx = 0;
      this.cursorDy = 0;
      switch(keyCode) {
      case -7:
         this.rightSoftKeyHeld = false;
         break;
      case -6:
         // shouldUpdate is cleared when the left soft key is released.
         this.shouldUpdate = false;
         break;
      default:
         break;
      }

   }

   /**
    * Repeats only move the cursor. Select and the menu keys do nothing here, and '#' (35) skips
    * the key mapping.
    */
   protected void keyRepeated(int keyCode) {
      if (dragKey != GuardTable.keys[4]) {
         return;
      }

      if (keyCode != KEY_POUND) {
         switch(keyCode) {
         case KEY_NUM2:
            {
               if (this.paused) {
                  return;
               }

               this.cursorDy = -1;
               break;
            }
         case KEY_NUM3:
         case KEY_NUM5:
         case KEY_NUM7:
            if (this.paused) {
               return;
            }
         default:
            switch(keyCode) {
            case -4:
               if (this.paused) {
                  return;
               }

               this.cursorDx = 1;
               break;
            case -3:
               if (this.paused) {
                  return;
               }

               this.cursorDx = -1;
               break;
            case -2:
               if (this.paused) {
                  return;
               }

               this.cursorDy = 1;
               break;
            case -1:
               if (this.paused) {
                  return;
               }

               this.cursorDy = -1;
               break;
            default:
               break;
            }
            break;
         case KEY_NUM4:
            if (this.paused) {
               return;
            }

            this.cursorDx = -1;
            break;
         case KEY_NUM6:
            if (this.paused) {
               return;
            }

            this.cursorDx = 1;
            break;
         case KEY_NUM8:
            if (this.paused) {
               return;
            }

            this.cursorDy = 1;
            break;
         case KEY_NUM9:
            if (this.paused) {
               return;
            }
            break;
         }
      }

      // Same scrolling rule as in keyPressed, except no cooldown is set.
      if (this.gameState == 2) {
         if (this.scrollY + this.cursorRow + this.cursorDy > this.mapHeight) {
            this.cursorDy = 0;
         }

         if (this.scrollY + this.cursorRow + this.cursorDy < 0) {
            this.cursorDy = 0;
         }

         if (this.scrollX + this.cursorCol + this.cursorDx > this.mapWidth) {
            this.cursorDx = 0;
         }

         if (this.scrollX + this.cursorCol + this.cursorDx < 0) {
            this.cursorDx = 0;
         }

         if (this.cursorDx == 1) {
            if (this.cursorCol < this.viewCols - 1) {
               ++this.cursorCol;
            } else if (this.cursorCol == this.viewCols - 1) {
               ++this.scrollX;
            }
         }

         if (this.cursorDx == -1) {
            if (this.cursorCol > 0) {
               --this.cursorCol;
            } else if (this.cursorCol == 0) {
               --this.scrollX;
            }
         }

         if (this.cursorDy == 1) {
            if (this.cursorRow < this.viewRows - 1) {
               ++this.cursorRow;
            } else if (this.cursorRow == this.viewRows - 1) {
               ++this.scrollY;
            }
         }

         if (this.cursorDy == -1) {
            if (this.cursorRow > 0) {
               --this.cursorRow;
            } else if (this.cursorRow == 0) {
               --this.scrollY;
            }
         }
      }

   }

    protected void pointerDragged(int x, int y) {
        // Each handler returns at once unless its key matches the GuardTable entry, and does
        // nothing further.
        if (dragKey != GuardTable.keys[4]) return;
    }

    protected void pointerPressed(int x, int y) {
        if (buildKey != GuardTable.keys[3]) return;
    }

    protected void pointerReleased(int x, int y) {
        if (integrityCode0 != GuardTable.keys[0]) return;
    }

    public void drawScroller(Graphics g) {
        if (drawGuard != GuardTable.keys[1]) return;
        int off = 0;
        // Screens 100 pixels wide or narrower skip the side image and move the text 40 pixels
        // left.
        if (screenWidth <= 100) {
            off = 40;
        } else {

            g.setColor(0, 0, 0);
            g.fillRect(6, 20, 34, lineHeight * 3);
            g.clipRect(7, 21, 34, 32);
            if (flickerFrames == 0) {
                if (rowIndex < lineCount - 3) {
                    // The frame image is a vertical strip of 32-pixel frames, and the y offset
                    // picks which one shows through the 32-pixel clip.
                    g.drawImage(instructorImage, 7, 23 - randomInt(2) * 32, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(instructorImage, 7, -9, Graphics.TOP | Graphics.LEFT);
                }
                if (randomInt(20) == 0) {
                    // A 1 in 20 chance per frame starts a flicker lasting 2 to 6 frames.
                    flickerFrames = 2 + randomInt(5);
                }
            }
            if (flickerFrames > 0) {
                flickerFrames--;
                g.drawImage(instructorImage, 7, 23 - 64 - (flickerFrames % 3) * 32, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, screenWidth, 320);
        g.clipRect(42 - off, 20, screenWidth - 6, lineHeight * 3);
        g.setColor(255, 255, 255);
        // Four rows are drawn so one can scroll in, so rowIndex + 3 must stay inside menuItems.
        // lineIndex is the pixel scroll within the top row.
        g.drawString(menuItems[rowIndex + 0], 42 - off, 20 - lineIndex, Graphics.TOP | Graphics.LEFT);
        g.drawString(menuItems[rowIndex + 1], 42 - off, 20 + lineHeight - lineIndex, Graphics.TOP | Graphics.LEFT);
        g.drawString(menuItems[rowIndex + 2], 42 - off, 20 + lineHeight * 2 - lineIndex, Graphics.TOP | Graphics.LEFT);
        g.drawString(menuItems[rowIndex + 3], 42 - off, 20 + lineHeight * 3 - lineIndex, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, 320);
    }

    public void drawParticles(Graphics g) {
        if (guardValue != GuardTable.keys[2]) return;
        int j = 0;
        // Assumes particles holds at least 100 rows of six entries each.
        for (int i = 0; i < 100; i++) {
            // Step 0 marks an unused slot; both unused and finished particles are waiting for
            // respawn and are not drawn.
            if (particles[i][4] == 0 || particles[i][4] >= particles[i][5]) {
                // Respawn at most five finished particles per frame on a random screen edge
                int side = randomInt(4);
                if (j < 5) {
                    j++;
                    if (side == 0) {
                        particles[i][0] = 0;
                        particles[i][1] = (short) randomInt(screenHeight);
                        particles[i][2] = (short) (screenWidth / 2);
                        particles[i][3] = (short) (screenHeight / 2);
                    }
                    if (side == 1) {
                        particles[i][0] = (short) screenWidth;
                        particles[i][1] = (short) randomInt(screenHeight);
                        particles[i][2] = (short) (screenWidth / 2);
                        particles[i][3] = (short) (screenHeight / 2);
                    }
                    if (side == 2) {
                        particles[i][0] = (short) randomInt(screenWidth);
                        particles[i][1] = 0;
                        particles[i][2] = (short) (screenWidth / 2);
                        particles[i][3] = (short) (screenHeight / 2);
                    }
                    if (side == 3) {
                        particles[i][0] = (short) randomInt(screenWidth);
                        particles[i][1] = (short) screenHeight;
                        particles[i][2] = (short) (screenWidth / 2);
                        particles[i][3] = (short) (screenHeight / 2);
                    }
                    particles[i][4] = 1;
                    // Step counts of 30 to 49 keep the divisor above zero.
                    particles[i][5] = (short) (randomInt(20) + 30);
                }
            } else {
                particles[i][4]++;
                // In the second half a particle advances two steps per frame, so it speeds up
                // toward the edge.
                if (particles[i][4] > particles[i][5] / 2) particles[i][4]++;
                // Clamp keeps step at or below count so the blend weight never goes negative and
                // the grey never exceeds 254.
                if (particles[i][4] > particles[i][5]) particles[i][4] = particles[i][5];
                // Linear blend from target (step near 0) toward start (step = count). For start x
                // 0, target 120, count 40 and step 10, that gives (0*10 + 120*30)/40 = 90, so
                // particles travel from the centre out to the edge.
                int tx = (particles[i][0] * particles[i][4] + particles[i][2] * (particles[i][5] - particles[i][4])) / particles[i][5];
                int ty = (particles[i][1] * particles[i][4] + particles[i][3] * (particles[i][5] - particles[i][4])) / particles[i][5];
                // Grey brightens with progress, from about 130 up to 254 when step equals count.
                int cc = particles[i][4] * 127 / particles[i][5] + 127;
                g.setColor(cc, cc, cc);
                g.drawLine(tx, ty, tx, ty);
            }
        }
    }

    public void initLayout() {
        if (integrityCode0 != GuardTable.keys[0]) return;
        screenHeight = 319;
        screenWidth = getWidth();
        if (screenHeight < 255) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        } else {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        if (screenHeight < 100) {
            compact = true;
            compactOffset = 16;
        } else {
            compact = false;
            compactOffset = 0;
        }
        lineHeight = 25;
        measureText = "";
        for (int l = 0; l < 30; l++) {
            measureText += "X";
            // fittingChars keeps the last index whose run of l + 1 X's fits, so it is one less
            // than the character count.
            if (screenWidth > 120 && font.stringWidth(measureText) < screenWidth - 50) fittingChars = (byte) l;
            if (screenWidth < 121 && font.stringWidth(measureText) < screenWidth - 18) fittingChars = (byte) l;
        }
        missionsPerPage = screenWidth / 34;

        cellHeight = 16;
        cellWidth = 16;

        // Width 240 and height 319 give 15 columns and 19 rows, with offsets of 0 and 7 pixels
        // centring the grid.
        viewCols = (byte) (screenWidth / cellWidth);
        viewRows = (byte) (screenHeight / cellHeight);

        offsetX = (screenWidth - viewCols * cellWidth) / 2;
        offsetY = (screenHeight - viewRows * cellHeight) / 2;

        mapWidth = 49;
        mapHeight = 49;
        cursorCol = 2;
        cursorRow = viewRows - 2;
        scrollX = 0;
        // Starts the view at the bottom of the map, 49 - 19 = 30 for 19 rows.
        scrollY = mapHeight - viewRows;

        menuColumns = 3;
        cellSize = screenWidth / 16;

        bottomMargin = screenHeight / 5;
        if (compact) bottomMargin = 2;

        // For height 319 this is (319 - 63 - 31) / 25 = 9 rows.
        listRows = ((screenHeight - bottomMargin - 31) + compactOffset) / lineHeight;
        if (compact) bottomMargin = 2;

        highlightRow = 0;
        listScroll = 0;
        measureText = "";

    }

   /**
    * Drawing and game logic share this method. In state 2 each repaint runs one full simulation
    * tick: targets, units, buildings, grid and energy drain. Skipping a repaint therefore pauses the
    * mission, and repainting twice advances it twice.
    */
   public void renderScreen(Graphics graphics) {
      // Nothing below runs unless guardValue equals GuardTable.keys[2]. On a mismatch the frame
      // is left undrawn and no game state advances.
      if (guardValue != GuardTable.keys[2]) {
         return;
      }
      // The help and about pages are drawn here. Settings from these pages (black fill, small
      // plain font, white) persist into the rest of the frame.
      if (this.gameState == 444) {
         graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.screenWidth, 320);
         graphics.setColor(255, 255, 255);
         graphics.drawString("数字1：切换选择范围", 4, 0, 0);
         graphics.drawString("2或上：向上移动     ", 4, 20, 0);
         graphics.drawString("4或左：向左移动     ", 4, 40, 0);
         graphics.drawString("6或右：向右移动", 4, 60, 0);
         graphics.drawString("8或下：向下移动  ", 4, 80, 0);
         graphics.drawString("5或确认：选中目标      ", 4, 100, 0);
         graphics.drawString("左软键:确定/菜单", 4, 120, 0);
         graphics.drawString("右软键:暂停/返回", 4, 140, 0);
         graphics.drawString("进入任务后，有任务目", 4, 160, 0);
         graphics.drawString("的提示。选中基地可以", 4, 180, 0);
         graphics.drawString("进行根据提示进一步选", 4, 200, 0);
         graphics.drawString("择。在工兵上按两次5", 4, 220, 0);
         graphics.drawString("或中建可建造建筑物。", 4, 240, 0);
         // The label ends at the right edge.
         graphics.drawString("返回", this.screenWidth, this.screenHeight - 20, Graphics.TOP | Graphics.RIGHT);
      } else if (this.gameState == 555) {
         graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.screenWidth, 320);
         graphics.setColor(255, 255, 255);
         graphics.drawString("关于", this.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
         graphics.drawString("示例工作室", 4, 20, 0);
         graphics.drawString("", 4, 36, 0);
         graphics.drawString("客服电话", 4, 52, 0);
         graphics.drawString("4000000000", 4, 70, 0);
         graphics.drawString("客服邮箱", 4, 86, 0);
         graphics.drawString("service@studio", 4, 102, 0);
         graphics.drawString(".example", 4, 118, 0);
         graphics.drawString("", 4, 132, 0);
         graphics.drawString("返回", this.screenWidth, this.screenHeight - 20, Graphics.TOP | Graphics.RIGHT);
      }

      // initLayout runs on every frame in which screenHeight is not 319.
      if (this.screenHeight != 319) {
         this.initLayout();
      }

      if (this.gameState == 2 || this.gameState == 3 || this.gameState == 6) {
         // setColor(int) takes packed RGB, so 200 is a dark blue and not grey.
         graphics.setColor(200);
         graphics.fillRect(0, 0, this.screenWidth, 320);
         // The brown fill covers only the area inside the offsetX/offsetY border, leaving the blue
         // frame visible around the map.
         graphics.setColor(99, 74, 8);
         graphics.fillRect(
            this.offsetX,
            this.offsetY,
            this.screenWidth - this.offsetX * 2,
            this.screenHeight - this.offsetY * 2
         );
         graphics.setColor(255, 255, 255);
         // Clip resets throughout use a fixed height of 320 rather than screenHeight. Anything
         // drawn below y 320 is never visible.
         graphics.setClip(0, 0, this.screenWidth, 320);

         // map tiles
         for(byte col = 0; col < this.viewCols; ++col) {
            for(byte row = 0; row < this.viewRows; ++row) {
               // Tiles are stored column-major and indexed from the scroll origin. scrollX +
               // viewCols and scrollY + viewRows must stay within the array bounds.
               byte cell = this.tiles[col + this.scrollX][row + this.scrollY];
               if (cell > 0) {
                  // Each tile value maps to one fixed image. Positive values with no case here,
                  // such as 1..4, 9 and 14..19, draw nothing over the fill.
                  if (cell == 5) {
                     graphics.drawImage(
                        this.pieceImages[3][0],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 6) {
                     graphics.drawImage(
                        this.pieceImages[3][1],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 7) {
                     graphics.drawImage(
                        this.pieceImages[3][2],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 8) {
                     graphics.drawImage(
                        this.pieceImages[3][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 10) {
                     graphics.drawImage(
                        this.pieceImages[0][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 11) {
                     graphics.drawImage(
                        this.pieceImages[1][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 12 || cell == 13) {
                     graphics.drawImage(
                        this.pieceImages[2][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 20) {
                     graphics.drawImage(
                        this.pieceImages[0][0],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 21) {
                     graphics.drawImage(
                        this.pieceImages[4][0],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 22) {
                     graphics.drawImage(
                        this.pieceImages[1][0],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 23) {
                     graphics.drawImage(
                        this.pieceImages[0][2],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 24) {
                     graphics.drawImage(
                        this.pieceImages[4][2],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 25) {
                     graphics.drawImage(
                        this.pieceImages[5][1],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 26) {
                     graphics.drawImage(
                        this.pieceImages[5][2],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 27) {
                     graphics.drawImage(
                        this.pieceImages[2][1],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 28) {
                     graphics.drawImage(
                        this.pieceImages[4][1],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 29) {
                     graphics.drawImage(
                        this.pieceImages[5][0],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 30) {
                     graphics.drawImage(
                        this.pieceImages[2][0],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 31) {
                     graphics.drawImage(
                        this.pieceImages[1][2],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 32) {
                     graphics.drawImage(
                        this.pieceImages[0][1],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 33) {
                     graphics.drawImage(
                        this.pieceImages[4][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 34) {
                     graphics.drawImage(
                        this.pieceImages[5][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }
               }
            }
         }

         // buildings: each cell shows its slice of a larger sprite sheet
         for(byte col = 0; col < this.viewCols; ++col) {
            for(byte row = 0; row < this.viewRows; ++row) {
               byte cell = this.buildingMap[col + this.scrollX][row + this.scrollY];
               if (cell != 0) {
                  graphics.clipRect(
                     col * this.cellWidth + this.offsetX,
                     row * this.cellHeight + this.offsetY,
                     16,
                     16
                  );
                  // Cells below 50 blink and jitter with energy. The inner clip moves by energy %
                  // 8 pixels, and energy & 8 is either 0 or 8, giving a side of 16 or 0. For
                  // example, energy 13 gives offset 5 and side 0, so the cell is hidden. Energy 5
                  // gives offset 5 and side 16, and the intersection with the 16x16 cell clip is
                  // 11 pixels wide.
                  if (cell < 50) {
                     graphics.clipRect(
                        col * this.cellWidth + this.energy % 8 + this.offsetX,
                        row * this.cellHeight + this.energy % 8 + this.offsetY,
                        16 - (this.energy & 8) * 2,
                        16 - (this.energy & 8) * 2
                     );
                  }

                  // Values 51..99 are turned into 1..49 only after the blink clip was chosen. They
                  // reuse the same sprite slices but never blink. The value 50 itself matches no
                  // slice and draws nothing.
                  if (cell > 50 && cell < 100) {
                     cell -= 50;
                  }

                  // Each case shifts the whole sheet up and left by multiples of 16 so the 16x16
                  // cell clip shows one slice. For example, 5 shifts by (-16, -16) and shows
                  // column 1, row 1. Values 101..107 use the second sheet the same way.
                  if (cell == 4 || cell == 14 || cell == 24) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY - 16,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 5 || cell == 15 || cell == 25) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 16,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 6 || cell == 16 || cell == 26) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY - 16,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 1) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 2) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 3) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 31) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY - 32,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 32) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY - 48,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 33) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY - 64,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 41) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 48,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 42) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 48,
                        row * this.cellHeight + this.offsetY - 16,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 11) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 32,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 12) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY - 32,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 13) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 48,
                        row * this.cellHeight + this.offsetY - 32,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 21) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 48,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 22) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY - 48,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 23) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 48,
                        row * this.cellHeight + this.offsetY - 48,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 46) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 64,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 47) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 64,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 48) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY - 64,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 49) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 48,
                        row * this.cellHeight + this.offsetY - 64,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 101) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 102) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 103) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY - 16,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 104) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 16,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 106) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  if (cell == 107) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY - 16,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }

                  // clipRect only narrows the clip, so it must be reset after every cell. Without
                  // the reset, the next cell would be clipped to the intersection with this one.
                  graphics.setClip(0, 0, this.screenWidth, 320);
               }
            }
         }

         // player units, interpolated between cells while moving
         for(byte unit = 1; unit < 50; ++unit) {
            byte type = this.units[unit][0];
            if (type > 0) {
               byte unitX = this.units[unit][4];
               byte unitY = this.units[unit][5];
               if (unitX >= this.scrollX
                  && unitY >= this.scrollY
                  && unitX < this.scrollX + this.viewCols
                  && unitY < this.scrollY + this.viewRows) {
                  // The pixel offset while moving is dir * (T - remaining) * cellSize / T, where T
                  // = unitStats[type][1] and remaining = units[7]. For example, dir 1, T 8,
                  // remaining 6 and cellWidth 16 give 1*2*16/8 = 4 px. T must be non-zero for
                  // every type that appears.
                  int offX = this.units[unit][10]
                     * (this.unitStats[this.units[unit][0]][1] - this.units[unit][7])
                     * this.cellWidth
                     / this.unitStats[this.units[unit][0]][1];
                  int offY = this.units[unit][11]
                     * (this.unitStats[this.units[unit][0]][1] - this.units[unit][7])
                     * this.cellHeight
                     / this.unitStats[this.units[unit][0]][1];
                  // units[15] raises the sprite above its shadow. The shadow lines below stay
                  // at the cell's ground position.
                  byte lift = this.units[unit][15];
                  graphics.setColor(0, 0, 0);
                  graphics.drawLine(
                     (unitX - this.scrollX) * this.cellWidth + offX + 3 + this.offsetX,
                     (unitY - this.scrollY) * this.cellHeight + offY + 15 + this.offsetY,
                     (unitX - this.scrollX) * this.cellWidth + offX + 13 + this.offsetX,
                     (unitY - this.scrollY) * this.cellHeight + offY + 15 + this.offsetY
                  );
                  graphics.drawLine(
                     (unitX - this.scrollX) * this.cellWidth + offX + 2 + this.offsetX,
                     (unitY - this.scrollY) * this.cellHeight + offY + 16 + this.offsetY,
                     (unitX - this.scrollX) * this.cellWidth + offX + 14 + this.offsetX,
                     (unitY - this.scrollY) * this.cellHeight + offY + 16 + this.offsetY
                  );
                  int drawY = offY - lift;
                  // sprite row by facing direction
                  byte frame = 0;
                  if (this.units[unit][11] > 0) {
                     frame = 0;
                  }

                  if (this.units[unit][11] < 0) {
                     frame = 2;
                  }

                  if (this.units[unit][10] > 0) {
                     frame = 4;
                  }

                  if (this.units[unit][10] < 0) {
                     frame = 6;
                  }

                  graphics.clipRect(
                     (unitX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                     (unitY - this.scrollY) * this.cellHeight + drawY + this.offsetY,
                     16,
                     16
                  );
                  if (type == 1) {
                     // Adding remaining % 2 alternates between the two frames of the current
                     // facing. A unit whose units[2] is 0 is drawn in frame 0 regardless of
                     // facing.
                     frame += (byte)(this.units[unit][7] % 2);
                     if (this.units[unit][2] == 0) {
                        frame = 0;
                     }

                     // Sheets are vertical strips of frames one cell high. Drawing them shifted up
                     // by frame * cellHeight brings the wanted frame into the 16x16 clip.
                     graphics.drawImage(
                        this.unitImage1,
                        (unitX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - frame * this.cellHeight
                           + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }

                  if (type == 2) {
                     byte animFrame = (byte)(this.units[unit][7] % 2);
                     // Type 2 only has the two vertical facings. Horizontal facings fall back to
                     // row 0, and only that row animates. The -16 x shift selects the sheet's
                     // second column.
                     if (frame > 2) {
                        frame = 0;
                     }

                     if (frame == 0) {
                        frame += animFrame;
                     }

                     if (this.units[unit][2] == 0) {
                        frame = 0;
                     }

                     graphics.drawImage(
                        this.unitImage2,
                        (unitX - this.scrollX) * this.cellWidth + offX - 16 + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - frame * this.cellHeight
                           + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }

                  if (type == 3) {
                     frame += (byte)(this.units[unit][7] % 2);
                     if (this.units[unit][2] == 0) {
                        frame = 0;
                     }

                     graphics.drawImage(
                        this.unitImage3,
                        (unitX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - frame * this.cellHeight
                           + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }

                  if (type == 4) {
                     // Type 4 uses one frame per facing (frame / 2 gives 0..3) and has no step
                     // animation.
                     byte animFrame = (byte)(frame / 2);
                     if (this.units[unit][2] == 0) {
                        animFrame = 0;
                     }

                     graphics.drawImage(
                        this.unitImage4,
                        (unitX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - animFrame * this.cellHeight
                           + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }

                  if (type == 9) {
                     // Types 9 and 10 ignore facing and cycle three frames. The x shift of 0 or
                     // -32 chooses the first or third column of the same sheet.
                     byte animFrame = (byte)(this.units[unit][7] % 3);
                     if (this.units[unit][2] == 0) {
                        animFrame = 0;
                     }

                     graphics.drawImage(
                        this.unitImage2,
                        (unitX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - animFrame * this.cellHeight
                           + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }

                  if (type == 10) {
                     byte animFrame = (byte)(this.units[unit][7] % 3);
                     if (this.units[unit][2] == 0) {
                        animFrame = 0;
                     }

                     graphics.drawImage(
                        this.unitImage2,
                        (unitX - this.scrollX) * this.cellWidth + offX - 32 + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - animFrame * this.cellHeight
                           + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }
               }
            }
         }

         // enemies
         for(byte enemy = 1; enemy < 50; ++enemy) {
            byte type = this.aliens[enemy][0];
            // An entry is drawn only when its type is positive and aliens[1] is not
            // negative.
            if (type > 0 && this.aliens[enemy][1] >= 0) {
               byte posX = this.aliens[enemy][4];
               byte posY = this.aliens[enemy][5];
               if (posX >= this.scrollX
                  && posY >= this.scrollY
                  && posX < this.scrollX + this.viewCols
                  && posY < this.scrollY + this.viewRows) {
                  // Same interpolation as for player units, with T taken from
                  // alienStats[type][1], which must be non-zero.
                  int offX = this.aliens[enemy][10]
                     * (this.alienStats[this.aliens[enemy][0]][1] - this.aliens[enemy][7])
                     * this.cellWidth
                     / this.alienStats[this.aliens[enemy][0]][1];
                  int offY = this.aliens[enemy][11]
                     * (this.alienStats[this.aliens[enemy][0]][1] - this.aliens[enemy][7])
                     * this.cellHeight
                     / this.alienStats[this.aliens[enemy][0]][1];
                  graphics.setColor(0, 0, 0);
                  graphics.drawLine(
                     (posX - this.scrollX) * this.cellWidth + offX + 3 + this.offsetX,
                     (posY - this.scrollY) * this.cellHeight + offY + 15 + this.offsetY,
                     (posX - this.scrollX) * this.cellWidth + offX + 13 + this.offsetX,
                     (posY - this.scrollY) * this.cellHeight + offY + 15 + this.offsetY
                  );
                  graphics.drawLine(
                     (posX - this.scrollX) * this.cellWidth + offX + 2 + this.offsetX,
                     (posY - this.scrollY) * this.cellHeight + offY + 16 + this.offsetY,
                     (posX - this.scrollX) * this.cellWidth + offX + 14 + this.offsetX,
                     (posY - this.scrollY) * this.cellHeight + offY + 16 + this.offsetY
                  );
                  int drawY = offY - this.aliens[enemy][15];
                  // remaining % 4 picks one of four stacked 16 px frames. A stationary entry
                  // (aliens[2] == 0) shows the top frame.
                  byte frame = (byte)(this.aliens[enemy][7] % 4);
                  if (type == 1) {
                     graphics.clipRect(
                        (posX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                        (posY - this.scrollY) * this.cellHeight + drawY + this.offsetY,
                        16,
                        16
                     );
                     if (this.aliens[enemy][2] == 0) {
                        graphics.drawImage(
                           this.enemyImage,
                           (posX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                           (posY - this.scrollY) * this.cellHeight + drawY + this.offsetY,
                           Graphics.TOP | Graphics.LEFT
                        );
                     } else {
                        graphics.drawImage(
                           this.enemyImage,
                           (posX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                           (posY - this.scrollY) * this.cellHeight + drawY
                              - frame * 16
                              + this.offsetY,
                           Graphics.TOP | Graphics.LEFT
                        );
                     }

                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }

                  if (type == 2) {
                     graphics.clipRect(
                        (posX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                        (posY - this.scrollY) * this.cellHeight + drawY + this.offsetY,
                        16,
                        16
                     );
                     // Type 2 pulses with energy, so it animates every tick even when it is not
                     // moving.
                     byte pulse = (byte)(this.energy % 4);
                     graphics.drawImage(
                        this.enemyImage,
                        (posX - this.scrollX) * this.cellWidth + offX - 16 + this.offsetX,
                        (posY - this.scrollY) * this.cellHeight + drawY
                           - pulse * 16
                           + this.offsetY,
                        Graphics.TOP | Graphics.LEFT
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }
               }
            }
         }

         for(byte bar = 0; bar < this.constructionBarCount; ++bar) {
            // The upper bounds use <=, and the bar is placed one cell left and up of its anchor.
            // Anchors one cell past the view edge still get a bar.
            if (this.constructionBars[bar][0] >= this.scrollX
               && this.constructionBars[bar][0] <= this.scrollX + this.viewCols
               && this.constructionBars[bar][1] >= this.scrollY
               && this.constructionBars[bar][1] <= this.scrollY + this.viewRows) {
               graphics.setColor(0, 127, 0);
               // Layers: a dark 49x9 shadow offset by one pixel, a 48x8 green base, then a red
               // fill.
               graphics.fillRect(
                  (this.constructionBars[bar][0] - 1 - this.scrollX) * this.cellWidth + 1 + this.offsetX,
                  (this.constructionBars[bar][1] - this.scrollY - 1) * this.cellHeight + 3 + 1 + this.offsetY,
                  49,
                  9
               );
               graphics.setColor(0, 255, 0);
               graphics.fillRect(
                  (this.constructionBars[bar][0] - 1 - this.scrollX) * this.cellWidth + this.offsetX,
                  (this.constructionBars[bar][1] - this.scrollY - 1) * this.cellHeight + 3 + this.offsetY,
                  48,
                  8
               );
               graphics.setColor(255, 0, 0);
               // The red width is value * -46 / 100. It is positive only for negative stored
               // values, for example -50 gives 23 px. For positive values the width is negative,
               // and MIDP fillRect draws nothing.
               graphics.fillRect(
                  (this.constructionBars[bar][0] - 1 - this.scrollX) * this.cellWidth + 1 + this.offsetX,
                  (this.constructionBars[bar][1] - this.scrollY - 1) * this.cellHeight + 4 + this.offsetY,
                  this.constructionBars[bar][2] * -46 / 100,
                  6
               );
            }
         }

         // selection cursor: 1x1, 3x3 or 5x5 cells
         if (this.gameState == 2) {
            if (this.actionPhase == 0 || this.actionPhase == 2 || this.actionPhase == 3) {
               graphics.setColor(255, 255, 255);
            }

            if (this.actionPhase == 1 || this.actionPhase == 4 || this.actionPhase == 5) {
               graphics.setColor(255, 0, 0);
            }

            if (this.actionPhase < 2) {
               graphics.drawRect(
                  this.cursorCol * this.cellWidth + this.offsetX,
                  this.cursorRow * this.cellHeight + this.offsetY,
                  this.cellWidth,
                  this.cellHeight
               );
            }

            if (this.actionPhase == 2 || this.actionPhase == 4) {
               graphics.drawRect(
                  this.cursorCol * this.cellWidth + this.offsetX - this.cellWidth,
                  this.cursorRow * this.cellHeight + this.offsetY - this.cellHeight,
                  this.cellWidth * 3,
                  this.cellHeight * 3
               );
            }

            if (this.actionPhase == 3 || this.actionPhase == 5) {
               graphics.drawRect(
                  this.cursorCol * this.cellWidth + this.offsetX - this.cellWidth * 2,
                  this.cursorRow * this.cellHeight + this.offsetY - this.cellHeight * 2,
                  this.cellWidth * 5,
                  this.cellHeight * 5
               );
            }
         }

         graphics.clipRect(2, 2, 16, 16);
         graphics.drawImage(this.objectsImage, -14, -14, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, this.screenWidth, 320);
         graphics.clipRect(this.screenWidth / 2, 2, 16, 16);
         graphics.drawImage(this.objectsImage, this.screenWidth / 2 - 16, -30, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, this.screenWidth, 320);
         graphics.setColor(0, 127, 0);
         graphics.fillRect(
            this.cellWidth + 4 + this.screenWidth / 2,
            6,
            this.screenWidth / 2 - this.cellWidth - 6,
            this.cellHeight - 7
         );
         graphics.setColor(0, 255, 0);
         graphics.fillRect(
            this.cellWidth + 3 + this.screenWidth / 2,
            5,
            this.screenWidth / 2 - this.cellWidth - 7,
            this.cellHeight - 8
         );
         // The energy bar scales to the space right of the icon. For example, screenWidth 240 and
         // cellWidth 16 give 120-16-7 = 97 px, and energy 500 of 1000 gives 48, so the red fill is
         // 46 px wide. maxEnergy must be non-zero. Energy at or below 2 leaves a non-positive
         // width, so nothing is drawn.
         int barWidth = (this.screenWidth / 2 - this.cellWidth - 7) * this.energy
            / this.maxEnergy;
         graphics.setColor(255, 0, 0);
         graphics.fillRect(
            this.cellWidth + 4 + this.screenWidth / 2,
            6,
            barWidth - 2,
            this.cellHeight - 10
         );
         // The money turns light green only when it is strictly above moneyGoal.
         if (this.money > this.moneyGoal) {
            graphics.setColor(127, 255, 127);
         } else {
            graphics.setColor(255, 255, 255);
         }

         // Drawing the same text at y 4 and 5 thickens it by one pixel.
         graphics.drawString(formatNumber(this.money), this.cellWidth + 3, 4, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(formatNumber(this.money), this.cellWidth + 3, 5, Graphics.TOP | Graphics.LEFT);
         // The mission banner runs while messageTimer is 1..39. It only appears in play and with
         // level above 0, so the string index 500 + level - 1 is at least 500.
         if (this.messageTimer < 40
            && this.messageTimer > 0
            && this.level > 0
            && this.gameState == 2) {
            // The blue channel alternates between 0 and 255 each tick, so the sliding caption
            // flickers between yellow and white. It moves 8 px per tick from x = t*8 - 100.
            graphics.setColor(255, 255, 255 * (this.messageTimer % 2));
            graphics.drawString(this.textBank.getText(162), this.messageTimer * 8 - 100, 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawLine(
               this.messageTimer * 8 - 100,
               22 + this.lineHeight,
               this.messageTimer * 10 + 40,
               22 + this.lineHeight
            );
            // Grey fades in over ticks 0..9 (90 up to 234) and stays white for 10..29. It fades
            // out over 30..39: (40-30)*16+90 = 250 down to 106 at tick 39.
            if (this.messageTimer < 10) {
               graphics.setColor(
                  this.messageTimer * 16 + 90,
                  this.messageTimer * 16 + 90,
                  this.messageTimer * 16 + 90
               );
            }

            if (this.messageTimer == 5) {
            }

            if (this.messageTimer > 9 && this.messageTimer < 30) {
               graphics.setColor(255, 255, 255);
            }

            if (this.messageTimer > 29) {
               graphics.setColor(
                  (40 - this.messageTimer) * 16 + 90,
                  (40 - this.messageTimer) * 16 + 90,
                  (40 - this.messageTimer) * 16 + 90
               );
            }

            graphics.drawString(
               this.textBank.getText(500 + this.level - 1),
               (this.screenWidth - this.font.stringWidth(this.textBank.getText(500 + this.level - 1)))
                  / 2,
               this.screenHeight / 2 - this.lineHeight,
               Graphics.TOP | Graphics.LEFT
            );
            graphics.drawString(
               this.textBank.getText(160),
               (this.screenWidth - this.font.stringWidth(this.textBank.getText(160))) / 2,
               this.screenHeight / 2 + 2,
               Graphics.TOP | Graphics.LEFT
            );
            graphics.drawString(
               formatNumber(this.moneyGoal) + " " + this.textBank.getText(161),
               (this.screenWidth
                     - this.font.stringWidth(
                        formatNumber(this.moneyGoal) + " " + this.textBank.getText(161)
                     ))
                  / 2,
               this.screenHeight / 2 + this.lineHeight + 2,
               Graphics.TOP | Graphics.LEFT
            );
         }

         if (this.gameState == 6) {
            // The scroller advances one pixel per frame and one text row every lineHeight pixels.
            // It stops three rows short of lineCount.
            if (this.lineCount - 3 > this.rowIndex) {
               ++this.lineIndex;
            }

            if (this.lineIndex >= this.lineHeight) {
               this.lineIndex = 0;
               ++this.rowIndex;
            }

            // scroll the view toward the cell encoded as 100 + y * 50 + x
            if (this.messageArgs[this.messageIndex] >= 100) {
               if (this.scrollX + this.viewCols < this.mapWidth
                  && this.scrollX
                     < (this.messageArgs[this.messageIndex] - 100) % 50) {
                  ++this.scrollX;
               }

               if (this.scrollX > 0
                  && this.scrollX
                     > (this.messageArgs[this.messageIndex] - 100) % 50) {
                  --this.scrollX;
               }

               if (this.scrollY + this.viewRows < this.mapHeight
                  && this.scrollY
                     < (this.messageArgs[this.messageIndex] - 100) / 50) {
                  ++this.scrollY;
               }

               if (this.scrollY > 0
                  && this.scrollY
                     > (this.messageArgs[this.messageIndex] - 100) / 50) {
                  --this.scrollY;
               }
            }

            this.drawScroller(graphics);
         }

         if (this.gameState == 2) {
            this.assignTargets();
            this.drawUnits(graphics);
            this.updateUnits(graphics);
            this.paintEffects(graphics);
            // moneyBefore and moneyAfter take money before and after updateBuildings. Equal values mean
            // updateBuildings added nothing this tick, which is what idleCount counts.
            this.moneyBefore = this.money;
            this.updateBuildings(graphics);
            this.moneyAfter = this.money;
            this.drawEnemyBases(graphics);
            this.updateGrid();
            // Energy drain per tick is 1 normally and 20 in fast forward (pulseInterval 1). Once
            // idleCount passes 20 it is 270, because idleCount is never reset here. For example,
            // 1000 energy lasts 50 ticks at 20 per tick.
            --this.energy;
            if (this.pulseInterval == 1) {
               this.energy -= 19;
               if (this.moneyBefore == this.moneyAfter) {
                  ++this.idleCount;
               }

               if (this.idleCount > 20) {
                  this.energy -= 250;
               }
            }

            ++this.messageTimer;
            // The cap on money is applied after all of this tick's updates, so the win test below
            // never sees more than maxMoney.
            if (this.money > this.maxMoney) {
               this.money = this.maxMoney;
            }

            // The win check comes before the loss check. A tick that ends at exactly 0 energy with
            // the target reached counts as a win (panel 100). The loss (panel 101) needs
            // energy at or below 0 and money still short. For the same values the two conditions
            // exclude each other.
            if (this.energy >= 0 && this.money >= this.moneyGoal) {
               this.gameState = 3;
               this.panel = 100;
               this.reset();
            }

            if (this.energy <= 0 && this.money < this.moneyGoal) {
               this.gameState = 3;
               this.panel = 101;
               this.reset();
            }
         }

         // After a win or loss the state is already 3 at this point, so the result screen is drawn
         // in the same frame as the final tick.
         if (this.gameState == 3) {
            this.drawScreen(graphics);
         }

         if (this.gameState == 6) {
            this.drawScroller(graphics);
         }
      }

      // The pause band is drawn after the play view, so it covers whatever state was rendered
      // above.
      if (this.paused) {
         graphics.setColor(255, 0, 0);
         graphics.fillRect(0, this.screenHeight / 2 - 10, this.screenWidth, 20);
         graphics.setColor(255);
         graphics.drawString(
            "暂停游戏，右软键返回",
            this.screenWidth / 2,
            this.screenHeight / 2 - 8,
            Graphics.HCENTER | Graphics.TOP
         );
      }

      // mission selection
      if (this.gameState == 4 || this.gameState == 5) {
         graphics.setColor(200);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         int total = 0;

         for(int i = 0; i <= 8; ++i) {
            total += this.missionStates[i];
         }

         // Slot 9 is marked 2 until slots 0..8 sum to at least 9, for example all nine set to 1.
         // After that it is cleared to 0.
         if (total < 9) {
            this.missionStates[9] = 2;
         } else {
            this.missionStates[9] = 0;
         }

         int showStats = 1;
         // A stats block needs lineHeight plus 96 px of fixed space. For example, height 320 and
         // lineHeight 16 give 208 free, so rowSpace is 52. When there is not enough room, the
         // stats are dropped and the space is split three ways instead of four.
         int freeHeight = this.screenHeight - this.lineHeight - 16 - 32 - 48;
         int rowSpace = freeHeight / 4;
         if (freeHeight < 0) {
            rowSpace = (this.screenHeight - this.lineHeight - 16 - 32) / 3;
            showStats = 0;
         }

         this.drawParticles(graphics);

         for(int shade = 1; shade <= 8; ++shade) {
            int margin = (rowSpace - 8) / 2;
            graphics.setColor(0, 0, shade * 24);
            graphics.drawLine(0, 16 - shade, this.screenWidth, 16 - shade);
            graphics.drawLine(0, shade, this.screenWidth, shade);
            if (rowSpace >= 8) {
               graphics.setColor(shade * 24, shade * 24, shade * 24);
               graphics.drawLine(
                  0,
                  16 + margin + 8 - shade,
                  this.screenWidth,
                  16 + margin + 8 - shade
               );
               graphics.drawLine(
                  0,
                  16 + this.lineHeight + rowSpace + margin + shade,
                  this.screenWidth,
                  16 + this.lineHeight + rowSpace + margin + shade
               );
               graphics.drawLine(
                  0,
                  16 + this.lineHeight + rowSpace * 3 + 32 - shade,
                  this.screenWidth,
                  16 + this.lineHeight + rowSpace * 3 + 32 - shade
               );
            }
         }

         // This is whatever height is left under the icon row. The gradient loop below runs only
         // when it is 0 or more.
         int gradientHeight = this.screenHeight - (16 + this.lineHeight + rowSpace * 3 + 32);

         for(int line = 0; line <= gradientHeight; ++line) {
            // Integer division happens first, so the step is 255 / gradientHeight. gradientHeight
            // must not be 0. Above 255 the step is 0 and the gradient stays black. For example, a
            // height of 100 gives step 2, reaching blue 200.
            graphics.setColor(0, 0, 255 / gradientHeight * line);
            graphics.drawLine(
               0,
               16 + this.lineHeight + rowSpace * 3 + 32 + line,
               this.screenWidth,
               16 + this.lineHeight + rowSpace * 3 + 32 + line
            );
         }

         graphics.setColor(255, 255, 255);
         graphics.drawString(
            "选择任务",
            (this.screenWidth - this.font.stringWidth("选择任务")) / 2,
            2,
            Graphics.TOP | Graphics.LEFT
         );
         // missionCol is 1-based (the cursor box is at (missionCol-1)*34), and the mission name
         // index is 500 + missionCol + missionPage.
         graphics.drawString(
            this.textBank.getText(500 + this.missionCol + this.missionPage),
            (
                  this.screenWidth
                     - this.font.stringWidth(
                        this.textBank.getText(500 + this.missionCol + this.missionPage)
                     )
               )
               / 2,
            16 + rowSpace,
            Graphics.TOP | Graphics.LEFT
         );
         int iconY = 16 + this.lineHeight + rowSpace * 2 + rowSpace / 2 - 2;
         // Icons sit on a 34 px pitch, with the row of missionsPerPage slots centred. Only slots
         // 1..missionsPerPage-1 are drawn.
         int iconX = (this.screenWidth - this.missionsPerPage * 34) / 2;

         for(int slot = 1; slot < this.missionsPerPage; ++slot) {
            graphics.clipRect((slot - 1) * 34 + iconX, iconY - 2, 32, 30);
            // missionStats[...][0] picks the 32 px column of the card sheet, counting from 1.
            graphics.drawImage(
               this.starsImage,
               (slot - 1) * 34
                  + iconX
                  + 1
                  - (this.missionStats[this.missionPage + slot][0] - 1) * 32,
               iconY - 2,
               Graphics.TOP | Graphics.LEFT
            );
            graphics.setClip(0, 0, this.screenWidth, 320);
            // A state of 1 draws a red cross over the icon and a state of 2 draws a white cross.
            // Other values draw no mark.
            if (this.missionStates[this.missionPage + slot] == 1) {
               graphics.setColor(255, 0, 0);
               graphics.drawLine(
                  (slot - 1) * 34 + iconX,
                  iconY - 1,
                  (slot - 1) * 34 + 34 + iconX,
                  iconY + 33
               );
               graphics.drawLine(
                  (slot - 1) * 34 + iconX + 34,
                  iconY + 1,
                  (slot - 1) * 34 + iconX,
                  iconY + 33
               );
            }

            if (this.missionStates[this.missionPage + slot] == 2) {
               graphics.setColor(255, 255, 255);
               graphics.drawLine(
                  (slot - 1) * 34 + iconX,
                  iconY - 1,
                  (slot - 1) * 34 + 34 + iconX,
                  iconY + 33
               );
               graphics.drawLine(
                  (slot - 1) * 34 + iconX + 34,
                  iconY + 1,
                  (slot - 1) * 34 + iconX,
                  iconY + 33
               );
            }
         }

         graphics.setColor(255, 255, 0);
         graphics.drawRect((this.missionCol - 1) * 34 + iconX, iconY - 4, 34, 33);
         if (showStats == 1) {
            // For example, screenWidth 240 gives x = 25 and a bar span of 240-58-50 = 132 px.
            int x = 2 + (this.screenWidth - 100) / 6;
            int y = 16 + this.lineHeight + rowSpace * 3 + rowSpace / 2 + 32;
            graphics.setColor(255, 255, 255);
            graphics.drawString(this.textBank.getText(80), x + 2, y, Graphics.TOP | Graphics.LEFT);

            for(int n = 0; n <= 2; ++n) {
               graphics.clipRect(x + n * 16, y + 16, 16, 16);
               graphics.drawImage(this.enemyImage, x + n * 16, y + 16, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(0, 0, this.screenWidth, 320);
               graphics.clipRect(x + n * 16, y + 32, 16, 16);
               graphics.drawImage(this.objectsImage, x + n * 16 - 16, y + 32 - 16, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(0, 0, this.screenWidth, 320);
            }

            graphics.setColor(127, 127, 127);
            graphics.fillRect(56 + x, y, this.screenWidth - 56 - 2 * x, this.cellHeight - 2);
            graphics.fillRect(56 + x, y + 16, this.screenWidth - 56 - 2 * x, this.cellHeight - 2);
            graphics.fillRect(56 + x, y + 32, this.screenWidth - 56 - 2 * x, this.cellHeight - 2);
            graphics.setColor(0, 255, 0);
            // The three bars are scaled against 25, 80 and 100. For example, a first value of 10
            // gives 10*132/25 = 52 px. Values above those maxima overrun the grey track.
            graphics.fillRect(
               57 + x,
               y + 1,
               this.missionStats[this.missionCol + this.missionPage][1]
                  * (this.screenWidth - 58 - 2 * x)
                  / 25,
               this.cellHeight - 4
            );
            graphics.fillRect(
               57 + x,
               y + 1 + this.cellHeight,
               this.missionStats[this.missionCol + this.missionPage][2]
                  * (this.screenWidth - 58 - 2 * x)
                  / 80,
               this.cellHeight - 4
            );
            graphics.fillRect(
               57 + x,
               y + 1 + this.cellHeight * 2,
               this.missionStats[this.missionCol + this.missionPage][3]
                  * (this.screenWidth - 58 - 2 * x)
                  / 100,
               this.cellHeight - 4
            );
         }

         if (this.gameState == 5) {
            this.drawScreen(graphics);
         }
      }

      // main menu
      if (this.gameState == 1 || this.gameState == 9) {
         graphics.setColor(200);
         graphics.fillRect(0, 0, this.screenWidth, 320);
         this.drawParticles(graphics);

         try {
            if (this.fontImage == null) {
               // Both images are loaded once and kept. On IOException the error is only printed,
               // and the field stays null for this frame and the next attempt.
               this.fontImage = Image.createImage("/imgfont.png");
            }

            if (this.iconSheet == null) {
               this.iconSheet = Image.createImage("/imgjt.png");
            }
         } catch (IOException ex) {
            ex.printStackTrace();
         }

         graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
         graphics.setClip(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, 320);
         graphics.drawImage(this.titleImage, 0, 0, 0);
         if (!this.gameInProgress) {
            // Labels are 53x13 slices of one strip, chosen by y offset. The music entry shows the
            // slice at 52 when music is on and the one at 39 when it is off. A menuIndex with no
            // case draws no label.
            switch(this.menuIndex) {
               case 0:
                  this.drawAnchored(
                     graphics,
                     this.fontImage,
                     0,
                     0,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     Graphics.TOP | Graphics.LEFT
                  );
                  break;
               case 1:
                  this.drawAnchored(
                     graphics,
                     this.fontImage,
                     0,
                     13,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     Graphics.TOP | Graphics.LEFT
                  );
                  break;
               case 2:
                  this.drawAnchored(
                     graphics,
                     this.fontImage,
                     0,
                     26,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     Graphics.TOP | Graphics.LEFT
                  );
                  break;
               case 3:
                  if (this.musicOn) {
                     this.drawAnchored(
                        graphics,
                        this.fontImage,
                        0,
                        52,
                        53,
                        13,
                        0,
                        (this.screenWidth - 53) / 2,
                        this.screenHeight - 30 - 10,
                        Graphics.TOP | Graphics.LEFT
                     );
                  } else {
                     this.drawAnchored(
                        graphics,
                        this.fontImage,
                        0,
                        39,
                        53,
                        13,
                        0,
                        (this.screenWidth - 53) / 2,
                        this.screenHeight - 30 - 10,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }
                  break;
               case 4:
                  this.drawAnchored(
                     graphics,
                     this.fontImage,
                     0,
                     65,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     Graphics.TOP | Graphics.LEFT
                  );
            }
         } else {
            // The alternate skin inserts an extra first entry (slice 78), so every later entry
            // moves down one index compared with the branch above.
            switch(this.menuIndex) {
               case 0:
                  this.drawAnchored(
                     graphics,
                     this.fontImage,
                     0,
                     78,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     Graphics.TOP | Graphics.LEFT
                  );
                  break;
               case 1:
                  this.drawAnchored(
                     graphics,
                     this.fontImage,
                     0,
                     0,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     Graphics.TOP | Graphics.LEFT
                  );
                  break;
               case 2:
                  this.drawAnchored(
                     graphics,
                     this.fontImage,
                     0,
                     13,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     Graphics.TOP | Graphics.LEFT
                  );
                  break;
               case 3:
                  this.drawAnchored(
                     graphics,
                     this.fontImage,
                     0,
                     26,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     Graphics.TOP | Graphics.LEFT
                  );
                  break;
               case 4:
                  if (this.musicOn) {
                     this.drawAnchored(
                        graphics,
                        this.fontImage,
                        0,
                        52,
                        53,
                        13,
                        0,
                        (this.screenWidth - 53) / 2,
                        this.screenHeight - 30 - 10,
                        Graphics.TOP | Graphics.LEFT
                     );
                  } else {
                     this.drawAnchored(
                        graphics,
                        this.fontImage,
                        0,
                        39,
                        53,
                        13,
                        0,
                        (this.screenWidth - 53) / 2,
                        this.screenHeight - 30 - 10,
                        Graphics.TOP | Graphics.LEFT
                     );
                  }
                  break;
               case 5:
                  this.drawAnchored(
                     graphics,
                     this.fontImage,
                     0,
                     65,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     Graphics.TOP | Graphics.LEFT
                  );
            }
         }

         ++this.frameCount;
         // finished flips on every menu frame, so it alternates even when nothing else changes.
         this.finished = !this.finished;
         // blinking arrows beside the menu entry
         if (this.frameCount % 10 < 5) {
            this.drawAnchored(graphics, this.iconSheet, 0, 0, 8, 13, 0, 81, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            this.drawAnchored(
               graphics,
               this.iconSheet,
               8,
               0,
               8,
               13,
               0,
               (this.screenWidth - 53) / 2 + 53 + 1 + 3,
               this.screenHeight - 30 - 10,
               Graphics.TOP | Graphics.LEFT
            );
         }

         if (this.gameState == 9) {
         }
      }
   }

  public void drawScreen(Graphics g)
  {
    // integrity guard: draw nothing unless the tag matches the table entry
    if(tag != GuardTable.keys[4])
      return;
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, 320);
    boxHeight = 5 * lineHeight;
    boxTop = defaultTop;
    boxMargin = 2;
    rowSpacing = defaultRowSpacing;
    if(panel == 10)
    {
      // maxChoice is the index of the last menu item, not a count. Here, two items sit at indices 0
      // and 1.
      maxChoice = 1;
      listLabel = textBank.getText(10);
      menuItems[0] = textBank.getText(11);
      menuItems[1] = textBank.getText(12);
    }
    if(panel == 11)
    {
      maxChoice = 6;
      listLabel = textBank.getText(12) + ":";
      menuItems[0] = textBank.getText(20);
      menuItems[1] = textBank.getText(21);
      menuItems[2] = textBank.getText(22);
      menuItems[3] = textBank.getText(23);
      menuItems[4] = textBank.getText(24);
      menuItems[5] = textBank.getText(25);
      menuItems[6] = textBank.getText(9);
    }
    if(panel == 20)
    {
      maxChoice = 4;
      listLabel = textBank.getText(30);
      menuItems[0] = textBank.getText(31);
      menuItems[1] = textBank.getText(32);
      menuItems[2] = textBank.getText(33);
      menuItems[3] = textBank.getText(34);
      menuItems[4] = textBank.getText(9);
    }
    if(panel == 21)
    {
      maxChoice = 0;
      // The shown percentage is the complement of the sixth byte of the current buildings row.
      listLabel = textBank.getText(8) + (100 - buildings[selectedBuilding][5]) + "% " + textBank.getText(6);
      menuItems[0] = textBank.getText(9);
    }
    if(panel == 30)
    {
      maxChoice = 2;
      listLabel = textBank.getText(30);
      menuItems[0] = textBank.getText(35);
      menuItems[1] = textBank.getText(36);
      menuItems[2] = textBank.getText(9);
    }
    if(panel == 31)
    {
      maxChoice = 0;
      listLabel = textBank.getText(8) + (100 - buildings[selectedBuilding][5]) + "% " + textBank.getText(6);
      menuItems[0] = textBank.getText(9);
    }
    if(panel == 40)
    {
      maxChoice = 2;
      listLabel = "Upgrade to:";
      menuItems[0] = textBank.getText(26);
      menuItems[1] = textBank.getText(27);
      menuItems[2] = textBank.getText(9);
    }
    if(panel == 50)
    {
      maxChoice = 0;
      listLabel = textBank.getText(40);
      // The label is chosen from the money before this frame's decrement.
      if(money > 0)
        menuItems[0] = textBank.getText(41);
      if(money == 0)
        menuItems[0] = textBank.getText(42);
      // Both tally steps can run in one call, because the second test sees the money already
      // reduced by the first. For example, 12 drops to 2 and then to 1. While the money is above
      // 11 it falls by 10 per frame, and below that by 1 per frame.
      if(money > 11)
      {
        money -= 10;
        if(moneyGoal > 0)
          moneyGoal -= 10;
        // This is checked after the decrement, so moneyGoal can go negative (5 becomes -5).
        // Credits are paid in that same frame: 10 per step in the fast phase and 100 per step in
        // the slow phase.
        if(moneyGoal <= 0)
          credits += 10;
      }
      if(money <= 11 && money > 0)
      {
        money -= 1;
        if(moneyGoal > 0)
          moneyGoal -= 1;
        if(moneyGoal <= 0)
          credits += 100;
      }
      g.setColor(255, 255, 255);
      g.drawString(textBank.getText(43) + formatNumber(money), cellSize + 16 + 2, bottomMargin - compactOffset + 36 + lineHeight * 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(textBank.getText(44) + formatNumber(moneyGoal), cellSize + 16 + 2, bottomMargin - compactOffset + 36 + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
      g.drawString(textBank.getText(45) + formatNumber(credits), cellSize + 16 + 2, bottomMargin - compactOffset + 36 + lineHeight * 3, Graphics.TOP | Graphics.LEFT);
    }
    if(panel >= 60 && panel <= 69 && !smallScreen)
    {
      maxChoice = 0;
      // Panel height is three rows plus 124 pixels for the grid and label, or 4 pixels more when
      // the screen has room. For example, a row offset of 15 gives 169, or 173 when screenHeight
      // exceeds 173.
      int srch = (lineHeight * 3) + 120 + 4;
      if(screenHeight > srch + 4)
        srch = (lineHeight * 3) + 120 + 8;
      // This centres the 154-pixel-wide panel on the screen.
      int sy = (screenHeight - srch) / 2;
      int sx = (screenWidth - 154) / 2;
      listLabel = textBank.getText(46) + "(" + credits + ")";
      g.setColor(0, 0, 0);
      g.fillRect(sx + 4, sy + 4, 154, srch);
      // The loop runs from sy to sy+srch inclusive, so the red fill is srch+1 lines tall.
      for(int f = sy; f <= sy + srch; f++)
      {
        g.setColor(255, 0, 0);
        g.drawLine(sx, f, sx + 154, f);
      }
      g.drawImage(upgradeImage, sx + 2, sy + lineHeight, Graphics.TOP | Graphics.LEFT);
      // This draws a 3x3 grid of 50x40 cells, where cell index = column + row*3. An open cell
      // shows its cost, in blue when affordable and red otherwise. A finished cell shows a green
      // bar.
      for(int f = 0; f <= 2; f++)
      {
        for(int r = 0; r <= 2; r++)
          if(upgradesBought[f + r * 3] == 0)
          {
            if(credits >= upgradePrices[f + r * 3])
              g.setColor(0, 0, 255);
            else
              g.setColor(255, 0, 0);
            g.drawString(upgradePrices[f + r * 3] + "", sx + 10 + f * 50, sy + r * 40 + 2 + lineHeight, Graphics.TOP | Graphics.LEFT);
          } else
          {
            g.setColor(0, 192, 0);
            g.fillRect(sx + 7 + f * 50, sy + r * 40 + 7 + lineHeight, 41, 5);
          }

      }

      // For states 60..68, the text ids used are panel-10 and panel, so 50..58 pair with
      // 60..68.
      if(panel >= 60 && panel <= 68)
        menuItems[0] = textBank.getText(panel - 10) + " " + textBank.getText(panel);
      g.setColor(255, 255, 255);
      g.drawString(listLabel, sx + 4, sy, Graphics.TOP | Graphics.LEFT);
      g.drawString(textBank.getText(69), sx + 4, sy + 122 + lineHeight, Graphics.TOP | Graphics.LEFT);
      g.setColor(255, 255, 0);
      g.drawString(menuItems[0], sx + 4, (sy + srch) - lineHeight - 2, Graphics.TOP | Graphics.LEFT);
      if(panel <= 68)
      {
        // Since 60 is a multiple of 3, panel % 3 gives the same column as (panel-60) % 3.
        // For example, state 64 gives column 1, row 1, which is cell 4.
        int f = panel % 3;
        int r = (panel - 60) / 3;
        g.setColor(255, 255, 0);
        g.drawRect(sx + 2 + f * 50, sy + r * 40 + lineHeight, 49, 40);
      }
      if(panel == 69)
      {
        g.setColor(255, 255, 0);
        g.drawRect(sx + 2, sy + 122 + lineHeight, 150, lineHeight + 2);
      }
    }
    if(panel >= 60 && panel <= 68 && smallScreen)
    {
      maxChoice = 1;
      listLabel = formatNumber(panel - 59) + textBank.getText(70) + " (" + formatNumber(credits) + ")";
      menuItems[0] = textBank.getText(75);
      // The band is lineHeight*2+5 lines tall and darkens by 2 per line. The colour component
      // stays within 0..120 only while lineHeight is at most 28. Beyond that, setColor
      // receives a negative value.
      for(int f = 0; f <= lineHeight * 2 + 4; f++)
      {
        if(upgradesBought[panel - 60] == 0)
          g.setColor(0, 0, 120 - f * 2);
        else
          g.setColor(0, 120 - f * 2, 0);
        g.drawLine(cellSize + 2, bottomMargin - compactOffset + 32 + lineHeight * 2 + f, (screenWidth - cellSize) + 3, bottomMargin - compactOffset + 32 + lineHeight * 2 + f);
      }

      g.setColor(255, 255, 255);
      if(upgradesBought[panel - 60] == 1)
        menuItems[1] = textBank.getText(76);
      else
      if(credits < upgradePrices[panel - 60])
        menuItems[1] = textBank.getText(77);
      else
        menuItems[1] = textBank.getText(71) + " " + upgradePrices[panel - 60];
      g.setColor(255, 255, 255);
      g.drawString(textBank.getText(panel - 10), cellSize + 2 + 24, bottomMargin - compactOffset + 32 + lineHeight * 2 + 3, Graphics.TOP | Graphics.LEFT);
      g.drawString(textBank.getText(panel), cellSize + 2 + 24, bottomMargin - compactOffset + 32 + lineHeight * 3 + 3, Graphics.TOP | Graphics.LEFT);
      // The clip narrows drawing to one 16x16 cell. Each image is shifted so that a single frame
      // of its strip lands inside the cell.
      g.clipRect(cellSize + 6, bottomMargin - compactOffset + 32 + lineHeight * 2 + 6, 16, 16);
      if(panel == 61)
        g.drawImage(unitImage1, cellSize + 6, (bottomMargin - compactOffset + 32 + lineHeight * 2 + 6) - 64, Graphics.TOP | Graphics.LEFT);
      if(panel == 62)
        g.drawImage(unitImage1, cellSize + 6, (bottomMargin - compactOffset + 32 + lineHeight * 2 + 6) - 64, Graphics.TOP | Graphics.LEFT);
      if(panel == 63)
        g.drawImage(buildingsImageA, (cellSize + 6) - 48, bottomMargin - compactOffset + 32 + lineHeight * 2 + 6, Graphics.TOP | Graphics.LEFT);
      if(panel == 64)
        g.drawImage(objectsImage, (cellSize + 6) - 16, (bottomMargin - compactOffset + 32 + lineHeight * 2 + 6) - 16, Graphics.TOP | Graphics.LEFT);
      if(panel == 66)
        g.drawImage(objectsImage, cellSize + 6, (bottomMargin - compactOffset + 32 + lineHeight * 2 + 6) - 16, Graphics.TOP | Graphics.LEFT);
      if(panel == 67)
        g.drawImage(unitImage2, (cellSize + 6) - 16, bottomMargin - compactOffset + 32 + lineHeight * 2 + 6, Graphics.TOP | Graphics.LEFT);
      // This restores the full clip. Without it, everything drawn later in this frame, including
      // the list frame, would be cut to the 16x16 cell.
      g.setClip(0, 0, screenWidth, 320);
    }
    if(panel == 69 && smallScreen)
    {
      for(int f = 0; f <= lineHeight * 2 + 4; f++)
      {
        g.setColor(120 - f * 2, 0, 0);
        g.drawLine(cellSize + 2, bottomMargin - compactOffset + 32 + lineHeight * 2 + f, (screenWidth - cellSize) + 3, bottomMargin - compactOffset + 32 + lineHeight * 2 + f);
      }

      maxChoice = 1;
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(9);
      g.setColor(255, 255, 255);
      listLabel = textBank.getText(72);
      g.drawString(textBank.getText(73), cellSize + 2 + 4, bottomMargin - compactOffset + 32 + lineHeight * 2 + 3, Graphics.TOP | Graphics.LEFT);
      g.drawString(textBank.getText(74), cellSize + 2 + 4, bottomMargin - compactOffset + 32 + lineHeight * 3 + 3, Graphics.TOP | Graphics.LEFT);
    } else
    if(panel == 70)
    {
      maxChoice = 1;
      listLabel = textBank.getText(100);
      menuItems[0] = textBank.getText(2);
      menuItems[1] = textBank.getText(2) + " + " + textBank.getText(7);
    }

    if(panel == 81)
    {
      maxChoice = 1;
      listLabel = textBank.getText(102);
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(9);
    }

    if(panel == 83)
    {
      maxChoice = 3;
      listLabel = textBank.getText(105);
      menuItems[0] = textBank.getText(110);
      menuItems[1] = textBank.getText(111);
      menuItems[2] = textBank.getText(112);
      menuItems[3] = textBank.getText(9);
    }

    if(panel == 84)
    {
      maxChoice = 3;
      listLabel = textBank.getText(104);
      menuItems[0] = textBank.getText(9);
      menuItems[1] = textBank.getText(110) + ":" + highScores[0];
      menuItems[2] = textBank.getText(111) + ":" + highScores[1];
      menuItems[3] = textBank.getText(112) + ":" + highScores[2];
    }

    if(panel == 85)
    {
      maxChoice = 2;
      listLabel = textBank.getText(103);
      menuItems[0] = textBank.getText(4);
      menuItems[1] = textBank.getText(5);
      menuItems[2] = textBank.getText(9);
    }

    if(panel == 90)
    {
      maxChoice = 3;
      listLabel = textBank.getText(120);
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(121);
      menuItems[2] = textBank.getText(122);
      menuItems[3] = textBank.getText(7);
    }
    if(panel == 91 || panel == 92)
    {
      maxChoice = 1;
      listLabel = textBank.getText(15);
      menuItems[0] = textBank.getText(3);
      menuItems[1] = textBank.getText(2);
    }
    if(panel == 100)
    {
      maxChoice = 2;
      listLabel = textBank.getText(123);
      if(level < 10)
        menuItems[0] = textBank.getText(124);
      if(level == 10)
        menuItems[0] = textBank.getText(125);
      menuItems[1] = textBank.getText(126);
      menuItems[2] = textBank.getText(7);
    }
    if(panel == 101)
    {
      maxChoice = 2;
      listLabel = textBank.getText(127);
      menuItems[0] = textBank.getText(126);
      menuItems[1] = textBank.getText(122);
      menuItems[2] = textBank.getText(7);
    }
    if(panel == 110)
    {
      maxChoice = 2;
      listLabel = textBank.getText(150);
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(151);
      menuItems[2] = formatNumber(totalScore);
    }
    if(panel == 112)
    {
      maxChoice = 2;
      listLabel = textBank.getText(152);
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(153);
      menuItems[2] = textBank.getText(104) + "!!";
    }
    if(panel == 111)
    {
      maxChoice = 2;
      listLabel = textBank.getText(154);
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(155);
      menuItems[2] = textBank.getText(104) + "...";
    }
    int r;
    // The common list frame is drawn for every state except the upgrade grid (60..69) while it is
    // not on a small screen.
    if(panel < 60 || panel > 69 || smallScreen)
    {
      // number of rows shown, capped by what fits
      if(maxChoice < listRows)
        r = maxChoice;
      else
        r = listRows - 1;
      g.setColor(40, 40, 40);
      g.fillRect(cellSize + 2, bottomMargin + 2, (screenWidth - cellSize * 2) + 2, 32 + (r + 1) * lineHeight + 2 - compactOffset);
      g.setColor(0, 0, 255);
      g.fillRect(cellSize - 1, bottomMargin - 1, (screenWidth - cellSize * 2) + 2, 32 + (r + 1) * lineHeight + 2 - compactOffset);
      // This draws a bevel from grey 128 up to 240, mirrored top and bottom. The bottom bevel is
      // drawn only when not compact.
      for(int f = 0; f <= 7; f++)
      {
        g.setColor(f * 16 + 128, f * 16 + 128, f * 16 + 128);
        g.drawLine(cellSize, bottomMargin + f, screenWidth - cellSize, bottomMargin + f);
        g.drawLine(cellSize, (bottomMargin + 15) - f, screenWidth - cellSize, (bottomMargin + 15) - f);
        if(!compact)
        {
          g.drawLine(cellSize, bottomMargin + f + (r + 1) * lineHeight + 16, screenWidth - cellSize, bottomMargin + f + (r + 1) * lineHeight + 16);
          g.drawLine(cellSize, (bottomMargin + 15) - f + (r + 1) * lineHeight + 16, screenWidth - cellSize, (bottomMargin + 16) - f + (r + 1) * lineHeight + 15);
        }
      }

      g.setColor(110, 110, 110);
      g.fillRect(cellSize, bottomMargin + 16, screenWidth - cellSize * 2, lineHeight * (r + 1));
      g.setColor(0, 0, 255);
      // highlightRow is relative to the visible window, not to menuItems.
      g.fillRect(cellSize, bottomMargin + 16 + highlightRow * lineHeight, screenWidth - cellSize * 2, lineHeight - 1);
      g.setColor(255, 255, 255);
      g.fillRect(cellSize + 2, bottomMargin - 10, screenWidth - cellSize * 2, 20);
      g.setColor(0, 0, 0);
      g.drawString(listLabel, cellSize + 2, bottomMargin - 10, Graphics.TOP | Graphics.LEFT);
      g.setColor(255, 255, 255);
      // State 70 always draws exactly two rows, whatever r is.
      if(panel == 70)
      {
        for(int f = 0; f <= 1; f++)
          g.drawString(menuItems[f + listScroll], cellSize, bottomMargin + 16 + f * lineHeight, Graphics.TOP | Graphics.LEFT);

      } else
      {
        // listScroll is the scroll offset. menuItems must hold at least listScroll+r+1 entries.
        for(int f = 0; f <= r; f++)
          g.drawString(menuItems[f + listScroll], cellSize, bottomMargin + 16 + f * lineHeight, Graphics.TOP | Graphics.LEFT);

      }

    }
  }

    /**
     * Acts on the current screen and choice. Does nothing unless buildKey matches
     * GuardTable.keys[3].
     */
    public void handleMenuSelection() {
        if (buildKey != GuardTable.keys[3]) {
            return;
        }
        // 99 is only a starting value; both screens that use buildingType set it before it reaches
        // a building.
        byte buildingType = 99;
        if (panel == 10) {
            if (choice == 0) {
                actionPhase = 0;
                gameState = 2;
            }
            if (choice == 1) {
                panel = 11;
                reset();
            }
        } else if (panel == 11) {
            if (choice == 0) {
                // The cursor is screen-relative; adding scrollX and scrollY gives the map cell.
                // gameState returns to 2 whether or not anything was built.
                if (money >= 30) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 1);
                }
                gameState = 2;
            }
            if (choice == 1) {
                if (money >= 50) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 2);
                }
                gameState = 2;
            }
            if (choice == 2) {
                if (money >= 25) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 3);
                }
                gameState = 2;
            }
            if (choice == 3) {
                if (money >= 50) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 4);
                }
                gameState = 2;
            }
            if (choice == 4) {
                if (money >= 30) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 5);
                }
                gameState = 2;
            }
            if (choice == 5) {
                if (money >= 40) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 6);
                }
                gameState = 2;
            }
            if (choice == 6) {
                actionPhase = 0;
                gameState = 2;
            }
        }
        if (panel == 20) {
            if (choice < 3) {
                buildingType = (byte) (choice + 1);
            }
            if (choice == 3) {
                buildingType = 9;
            }
            if (choice <= 3) {
                // The new state is written before the price check. It is reset to 0 with timer 111
                // when money falls short; on success the timer is set to 99. buildingType is 1..3
                // or 9 here (4 or 10 on panel 30), so the < 11 test always passes and unitStats
                // needs rows up to index 10.
                buildings[selectedBuilding][4] = (byte) buildingType;
                if (buildingType < 11) {
                    if (money >= unitStats[buildingType][6]) {
                        money -= unitStats[buildingType][6];
                        buildings[selectedBuilding][5] = 99;
                    } else {
                        buildings[selectedBuilding][4] = 0;
                        buildings[selectedBuilding][5] = 111;
                    }
                }
            } else {
                buildings[selectedBuilding][4] = 0;
                buildings[selectedBuilding][5] = 111;
                actionPhase = 0;
            }
            gameState = 2;
        }
        if (panel == 21) {
            gameState = 2;
        }
        if (panel == 30) {
            if (choice == 0) {
                buildingType = 4;
            }
            if (choice == 1) {
                buildingType = 10;
            }
            if (choice <= 1) {
                buildings[selectedBuilding][4] = (byte) buildingType;
                if (buildingType < 11) {
                    if (money >= unitStats[buildingType][6]) {
                        money -= unitStats[buildingType][6];
                        buildings[selectedBuilding][5] = 99;
                    } else {
                        buildings[selectedBuilding][4] = 0;
                        buildings[selectedBuilding][5] = 111;
                    }
                }
            } else {
                buildings[selectedBuilding][4] = 0;
                buildings[selectedBuilding][5] = 111;
                actionPhase = 0;
            }
            gameState = 2;
        }
        if (panel == 31) {
            gameState = 2;
        }
        if (panel == 40) {
            if (choice == 0) {
                buildings[selectedBuilding][6] = 1;
            }
            if (choice == 1) {
                buildings[selectedBuilding][6] = 2;
            }
            gameState = 2;
        }
        if (panel == 50) {
            // The results screen is left only on choice 0 with money at or below 0. After level
            // 10 it goes to 110 instead of the upgrade pages.
            if (choice == 0 && money <= 0) {
                panel = 60;
                reset();
                if (level == 10) {
                    panel = 110;
                }
            }
        } else if (panel == 110) {
            // The test is strictly greater, so a score equal to the stored high score does not
            // replace it.
            if (totalScore > highScores[mode]) {
                panel = 112;
            } else {
                panel = 111;
            }
        } else if (panel == 111) {
            // Back to the main menu; returning keeps this press from also choosing a menu entry.
            gameState = 9;
            totalScore = 0;
            panel = 80;
            return;
        } else if (panel == 112) {
            highScores[mode] = totalScore;
            saveScore();
            totalScore = 0;
            gameState = 9;
            panel = 80;
            return;
        } else if (panel >= 60 && panel <= 68) {
            // upgrade pages
            if (choice == 0 && smallScreen) {
                panel++;
                reset();
            }
            if (choice == 0 && !smallScreen || choice == 1 && smallScreen) {
                reset();
                selectionTimer = 0;
                if (credits >= upgradePrices[panel - 60] && upgradesBought[panel - 60] == 0) {
                    upgradesBought[panel - 60] = 1;
                    credits -= upgradePrices[panel - 60];
                }
            }
        } else if (panel == 69) {
            if (choice == 1 && smallScreen) {
                panel = 60;
                reset();
            } else if (choice == 0) {
                // level must be at least 1 here, since it indexes missionStates[level - 1].
                missionStates[level - 1] = 1;
                initTables();
                panel = 70;
                reset();
            }
        } else if (panel == 70) {
            // Both choices save ("yes" and "yes + exit"). Choice 0 then sets gameState 4; choice 1
            // exits.
            if (choice == 0 || choice == 1) {
                saveGame();
            }
            if (choice == 1) {
                stop();
                midlet.exitGame();
            } else {
                gameState = 4;
            }
        }
        if (panel == 100) {
            if (choice == 0) {
                panel = 50;
                // The score gains the money earned in the level: starting at 100 and ending at
                // 160 adds 60, and ending below the start subtracts.
                totalScore = totalScore + money - startMoney;
            }
            if (choice == 1) {
                loadLevel(level, 0);
                // Setting choice to 5 keeps the later choice tests in this call from matching
                // after the level restarts.
                choice = 5;
            }
            if (choice == 2) {
                stop();
                midlet.exitGame();
            }
        }
        if (panel == 101) {
            if (choice == 0) {
                loadLevel(level, 0);
                choice = 5;
            }
            if (choice == 1) {
                // From level 0 this returns to gameState 1 rather than 4.
                if (level > 0) {
                    gameState = 4;
                } else {
                    gameState = 1;
                }
            }
            if (choice == 2) {
                stop();
                midlet.exitGame();
            }
        }
        if (panel == 80) {
            // main menu, with an extra first entry while a game is running
            if (!gameInProgress) {
                // The two menu lists must stay in step. With a game in progress every entry moves
                // down one, index 0 resumes and index 5 exits.
                if (menuIndex == 0) {
                    mode = 0;
                    gameState = 4;
                    initTables();
                } else if (menuIndex == 1) {
                    gameState = 444;
                    panel = 444;
                } else if (menuIndex == 2) {
                    gameState = 555;
                } else if (menuIndex == 3) {
                    // Loop count -1 makes the player repeat indefinitely. Failures are swallowed,
                    // so musicOn flips even if the player does not start or stop.
                    musicOn = !musicOn;
                    if (!musicOn) {
                        try {
                            music.stop();
                        } catch (MediaException ex) {}
                    } else {
                        try {
                            music.setLoopCount(-1);
                            music.start();
                        } catch (Exception ex) {}
                    }
                } else if (menuIndex == 4) {
                    stop();
                    midlet.exitGame();
                }
            } else if (menuIndex == 0) {
                gameState = 2;
            } else if (menuIndex == 1) {
                mode = 0;
                gameState = 4;
                initTables();
            } else if (menuIndex == 2) {
                gameState = 444;
                panel = 444;
            } else if (menuIndex == 3) {
                gameState = 555;
            } else if (menuIndex == 4) {
                musicOn = !musicOn;
                if (!musicOn) {
                    try {
                        music.stop();
                    } catch (MediaException ex) {}
                } else {
                    try {
                        music.setLoopCount(-1);
                        music.start();
                    } catch (Exception ex) {}
                }
            } else if (menuIndex == 5) {
                stop();
                midlet.exitGame();
            }
        } else if (panel != 81 && panel != 82) {
            if (panel == 83) {
                // Every choice here clears score, upgrade points and indices 0..10 of
                // upgradesBought and missionStates, including choice 3. Both arrays need at
                // least 11 entries.
                totalScore = 0;
                credits = 0;
                for (int i = 0; i <= 10; i++) {
                    upgradesBought[i] = 0;
                    missionStates[i] = 0;
                }
                totalScore = 0;
                if (choice == 0) {
                    mode = 0;
                    gameState = 4;
                    initTables();
                }
                if (choice == 1) {
                    mode = 1;
                    gameState = 4;
                    initTables();
                }
                if (choice == 2) {
                    mode = 2;
                    gameState = 4;
                    initTables();
                }
                if (choice == 3) {
                    panel = 82;
                }
                reset();
            } else if (panel == 84) {
                if (choice == 0) {
                    panel = 80;
                }
                reset();
            } else if (panel == 85) {
                if (choice == 0) {
                    difficulty = 1;
                    panel = 80;
                }
                if (choice == 1) {
                    difficulty = 2;
                    panel = 80;
                }
                if (choice == 2) {
                    panel = 80;
                }
                reset();
            } else if (panel == 90) {
                if (choice == 0) {
                    gameState = 2;
                }
                if (choice == 1) {
                    gameState = 2;
                    pulseInterval = 1;
                }
                if (choice == 2) {
                    panel = 91;
                    reset();
                }
                if (choice == 3) {
                    panel = 92;
                    reset();
                }
            } else if (panel == 91) {
                if (choice == 0) {
                    gameState = 2;
                }
                if (choice == 1) {
                    gameState = 4;
                }
            } else if (panel == 92) {
                if (choice == 0) {
                    gameState = 2;
                }
                if (choice == 1) {
                    stop();
                    midlet.exitGame();
                }
            }
        }
    }

    /**
     * Places an enemy base whose bottom-right (kind 1) or bottom (kind 2) cell is x, y, so both
     * must be at least 1. Does nothing unless placementKey matches GuardTable.keys[1].
     */
    public void placeEnemyBase(int x, int y, int type) {
        if (placementKey != GuardTable.keys[1]) {
            return;
        }
        byte freeSlot = 0;
        // Takes the lowest free slot from 1 to 40. Slot 0 is never picked by the scan, so when all
        // forty are in use freeSlot stays 0 and slot 0 is written. Placement does not check
        // buildingMap and overwrites whatever tiles are there.
        for (byte slot = 1; slot <= 40; slot++) {
            if (enemyBases[slot][0] == 0 && freeSlot == 0) {
                freeSlot = slot;
            }
        }
        // low six bits select the kind, the top two bits the spawn chance
        if ((type & 0x3f) == 1) {
            buildingMap[x - 1][y - 1] = 101;
            buildingMap[x][y - 1] = 102;
            buildingMap[x - 1][y] = 103;
            buildingMap[x][y] = 104;
            enemyBases[freeSlot][0] = 1;
            enemyBases[freeSlot][1] = (byte) x;
            enemyBases[freeSlot][2] = (byte) y;
            enemyBases[freeSlot][3] = 100;
            // Countdown 1 and timer 0 make the first spawn happen on the first drawEnemyBases call
            // after placement.
            enemyBases[freeSlot][4] = 1;
            enemyBases[freeSlot][5] = 0;
            // Top bits 64 give spawn chance 20, 128 give 10 and 0 give 0; 192 leaves [6] as it
            // was. Example: type 65 is kind 1 with chance 20. A kind 2 base never sets [6].
            if ((type & 0xc0) == 64) {
                enemyBases[freeSlot][6] = 20;
            }
            if ((type & 0xc0) == 128) {
                enemyBases[freeSlot][6] = 10;
            }
            if ((type & 0xc0) == 0) {
                enemyBases[freeSlot][6] = 0;
            }
        }
        if ((type & 0x3f) == 2) {
            buildingMap[x][y - 1] = 106;
            buildingMap[x][y] = 107;
            enemyBases[freeSlot][0] = 2;
            enemyBases[freeSlot][1] = (byte) x;
            enemyBases[freeSlot][2] = (byte) y;
            enemyBases[freeSlot][3] = 100;
            enemyBases[freeSlot][4] = 1;
            enemyBases[freeSlot][5] = 0;
        }
    }

    /**
     * Places a building whose bottom row is y. Does nothing unless constructKey matches
     * GuardTable.keys[6]. Each type first needs its whole footprint in buildingMap to be 0;
     * otherwise nothing changes and no money is taken. Credits are deducted here, while the
     * caller only checks them. Types 1, 4 and 6 are three wide centred on x and two tall. Type 2
     * is one wide and three tall, type 3 one wide and two tall, and type 5 two by two with x as
     * its right column.
     */
    public void placeBuilding(int x, int y, int type) {
        if (constructKey != GuardTable.keys[6]) {
            return;
        }
        byte freeSlot = 0;
        // Same slot rule as placeEnemyBase: lowest free of 1..40, or slot 0 if none is free.
        for (byte slot = 1; slot <= 40; slot++) {
            if (buildings[slot][0] == 0 && freeSlot == 0) {
                freeSlot = slot;
            }
        }
        if (type == 1 && buildingMap[x - 1][y - 1] == 0 && buildingMap[x][y - 1] == 0 && buildingMap[x + 1][y - 1] == 0 && buildingMap[x - 1][y] == 0
                && buildingMap[x][y] == 0 && buildingMap[x + 1][y] == 0) {
            buildingMap[x - 1][y - 1] = 1;
            buildingMap[x][y - 1] = 2;
            buildingMap[x + 1][y - 1] = 3;
            buildingMap[x - 1][y - 0] = 4;
            buildingMap[x][y - 0] = 5;
            buildingMap[x + 1][y - 0] = 6;
            buildings[freeSlot][0] = 1;
            buildings[freeSlot][1] = (byte) x;
            buildings[freeSlot][2] = (byte) y;
            buildings[freeSlot][3] = 100;
            buildings[freeSlot][4] = -101;
            buildings[freeSlot][5] = 0;
            money -= 30;
            buildingCount++;
        }
        if (type == 2 && buildingMap[x][y - 2] == 0 && buildingMap[x][y - 1] == 0 && buildingMap[x][y] == 0) {
            buildingMap[x][y - 2] = 31;
            buildingMap[x][y - 1] = 32;
            buildingMap[x][y - 0] = 33;
            buildings[freeSlot][0] = 2;
            buildings[freeSlot][1] = (byte) x;
            buildings[freeSlot][2] = (byte) y;
            buildings[freeSlot][3] = 100;
            buildings[freeSlot][4] = -91;
            buildings[freeSlot][5] = 30;
            buildingCount++;
            money -= 50;
        }
        if (type == 3 && buildingMap[x][y - 1] == 0 && buildingMap[x][y] == 0) {
            buildingMap[x][y - 1] = 41;
            buildingMap[x][y - 0] = 42;
            buildings[freeSlot][0] = 3;
            buildings[freeSlot][1] = (byte) x;
            buildings[freeSlot][2] = (byte) y;
            buildings[freeSlot][3] = 100;
            buildings[freeSlot][4] = -91;
            buildings[freeSlot][5] = 5;
            buildings[freeSlot][6] = 0;
            buildingCount++;
            // Type 3 is charged unitStats[5][6] rather than a fixed amount.
            money -= unitStats[5][6];
        }
        if (type == 4 && buildingMap[x - 1][y - 1] == 0 && buildingMap[x][y - 1] == 0 && buildingMap[x + 1][y - 1] == 0 && buildingMap[x - 1][y] == 0
                && buildingMap[x][y] == 0 && buildingMap[x + 1][y] == 0) {
            buildingMap[x - 1][y - 1] = 11;
            buildingMap[x][y - 1] = 12;
            buildingMap[x + 1][y - 1] = 13;
            buildingMap[x - 1][y] = 14;
            buildingMap[x][y] = 15;
            buildingMap[x + 1][y] = 16;
            buildings[freeSlot][0] = 4;
            buildings[freeSlot][1] = (byte) x;
            buildings[freeSlot][2] = (byte) y;
            buildings[freeSlot][3] = 50;
            buildings[freeSlot][4] = -96;
            buildings[freeSlot][5] = 0;
            buildingCount++;
            money -= 50;
        }
        if (type == 5 && buildingMap[x - 1][y - 1] == 0 && buildingMap[x][y - 1] == 0 && buildingMap[x - 1][y] == 0 && buildingMap[x][y] == 0) {
            buildingMap[x - 1][y - 1] = 46;
            buildingMap[x][y - 1] = 47;
            buildingMap[x - 1][y] = 48;
            buildingMap[x][y] = 49;
            buildings[freeSlot][0] = 5;
            buildings[freeSlot][1] = (byte) x;
            buildings[freeSlot][2] = (byte) y;
            buildings[freeSlot][3] = 50;
            buildings[freeSlot][4] = -91;
            buildings[freeSlot][5] = 0;
            // A type 5 building records its own slot index in [6].
            buildings[freeSlot][6] = freeSlot;
            buildingCount++;
            money -= 30;
        }
        if (type == 6 && buildingMap[x - 1][y - 1] == 0 && buildingMap[x][y - 1] == 0 && buildingMap[x + 1][y - 1] == 0 && buildingMap[x - 1][y] == 0
                && buildingMap[x][y] == 0 && buildingMap[x + 1][y] == 0) {
            buildingMap[x - 1][y - 1] = 21;
            buildingMap[x][y - 1] = 22;
            buildingMap[x + 1][y - 1] = 23;
            buildingMap[x - 1][y] = 24;
            buildingMap[x][y] = 25;
            buildingMap[x + 1][y] = 26;
            buildings[freeSlot][0] = 6;
            buildings[freeSlot][1] = (byte) x;
            buildings[freeSlot][2] = (byte) y;
            buildings[freeSlot][3] = 50;
            buildings[freeSlot][4] = -101;
            buildings[freeSlot][5] = 0;
            buildingCount++;
            money -= 40;
        }
    }

    /**
     * Draws the health bars and also runs base logic (spawning, shooting, destruction), so each
     * call advances the game one step. Does nothing unless buildKey matches GuardTable.keys[3].
     * Scans 0..40 inclusive, so enemyBases needs 41 rows. Bases with a negative countdown [4] are
     * skipped entirely.
     */
    public void drawEnemyBases(Graphics graphics) {
        if (buildKey != GuardTable.keys[3]) {
            return;
        }
        for (int base = 0; base <= 40; base++) {
            if (enemyBases[base][0] > 0 && enemyBases[base][4] >= 0) {
                if (enemyBases[base][0] == 1) {
                    // A type 1 base is two cells wide with x at its right column, hence the extra
                    // cellWidth. The bar sits 2 pixels above its top row. Example: x 5, scrollX 2,
                    // cellWidth 8 and offsetX 0 give barX 40 - 8 - 16 = 16.
                    int barX = enemyBases[base][1] * cellWidth - cellWidth - scrollX * cellWidth + offsetX;
                    int barY = enemyBases[base][2] * cellHeight - cellHeight - scrollY * cellHeight - 2 + offsetY;
                    // A bar may start up to two cells left of the screen and still be drawn.
                    if (barX >= -2 * cellWidth && barX <= screenWidth - offsetX && barY >= 0 && barY <= screenHeight - offsetY) {
                        graphics.setColor(255, 0, 0);
                        graphics.drawLine(barX, barY, barX + cellWidth + cellWidth - 1, barY);
                        graphics.drawLine(barX, barY - 1, barX + cellWidth + cellWidth - 1, barY - 1);
                        graphics.setColor(0, 255, 0);
                        // The green part scales health 0..100 across the bar. Health 50 with
                        // cellWidth 8 gives 50 * 15 / 100 = 7 pixels.
                        graphics.drawLine(barX, barY, barX + enemyBases[base][3] * (cellWidth + cellWidth - 1) / 100, barY);
                        graphics.drawLine(barX, barY - 1, barX + enemyBases[base][3] * (cellWidth + cellWidth - 1) / 100, barY - 1);
                    }
                    // Every 100 calls the countdown drops by one. When it falls below 1, a unit
                    // spawns and the countdown reloads.
                    if (enemyBases[base][5] == 0) {
                        enemyBases[base][5] = 100;
                        enemyBases[base][4]--;
                        if (enemyBases[base][4] < 1) {
                            int spawnType = 2;
                            // The spawn is type 2 unless randomInt(21) exceeds the chance in [6],
                            // so a higher [6] gives more type 2 spawns.
                            if (randomInt(21) > enemyBases[base][6]) {
                                spawnType = 1;
                            }
                            // The countdown is a byte, so enemyDelay must fit in 127.
                            enemyBases[base][4] = (byte) enemyDelay;
                            byte baseX = enemyBases[base][1];
                            byte baseY = enemyBases[base][2];
                            // spawn on the first free cell of the base
                            if (unitMap[baseX][baseY] == 0 && alienMap[baseX][baseY] == 0) {
                                spawnEnemy(baseX, baseY, spawnType);
                            } else if (unitMap[baseX - 1][baseY] == 0 && alienMap[baseX - 1][baseY] == 0) {
                                spawnEnemy(baseX - 1, baseY, spawnType);
                            } else if (unitMap[baseX][baseY - 1] == 0 && alienMap[baseX][baseY - 1] == 0) {
                                spawnEnemy(baseX, baseY - 1, spawnType);
                            } else if (unitMap[baseX - 1][baseY - 1] == 0 && alienMap[baseX - 1][baseY - 1] == 0) {
                                spawnEnemy(baseX - 1, baseY - 1, spawnType);
                            } else {
                                // All four cells are taken, so this spawn is dropped. The
                                // countdown was already reloaded from enemyDelay. Setting the
                                // timer to 0 only makes the next countdown step start on the
                                // following call instead of 100 calls later.
                                enemyBases[base][5] = 0;
                            }
                        }
                    }
                    if (enemyBases[base][5] <= 100 && enemyBases[base][5] > 0) {
                        enemyBases[base][5]--;
                    }
                    // A destroyed base frees its slot and clears its four buildingMap cells; its
                    // other fields keep their values.
                    if (enemyBases[base][3] <= 0) {
                        enemyBases[base][0] = 0;
                        byte baseX = enemyBases[base][1];
                        byte baseY = enemyBases[base][2];
                        buildingMap[baseX][baseY] = 0;
                        buildingMap[baseX - 1][baseY] = 0;
                        buildingMap[baseX][baseY - 1] = 0;
                        buildingMap[baseX - 1][baseY - 1] = 0;
                    }
                }
                if (enemyBases[base][0] == 2) {
                    // A type 2 base is one cell wide, so no extra cellWidth is subtracted.
                    int barX = enemyBases[base][1] * cellWidth - scrollX * cellWidth + offsetX;
                    int barY = enemyBases[base][2] * cellHeight - cellHeight - scrollY * cellHeight - 2 + offsetY;
                    if (barX >= -2 * cellWidth && barX <= screenWidth - offsetX && barY >= 0 && barY <= screenHeight - offsetY) {
                        graphics.setColor(255, 0, 0);
                        graphics.drawLine(barX, barY, barX + cellWidth - 1, barY);
                        graphics.drawLine(barX, barY - 1, barX + cellWidth - 1, barY - 1);
                        graphics.setColor(0, 255, 0);
                        graphics.drawLine(barX, barY, barX + enemyBases[base][3] * (cellWidth - 1) / 100, barY);
                        graphics.drawLine(barX, barY - 1, barX + enemyBases[base][3] * (cellWidth - 1) / 100, barY - 1);
                    }
                    int range = 4;
                    if (enemyBases[base][5] == 0) {
                        enemyBases[base][5] = 5;
                        byte baseX = enemyBases[base][1];
                        byte baseY = enemyBases[base][2];
                        // The search box reaches range cells each way, clipped to 0..mapWidth and
                        // 0..mapHeight. Squared distance within range is at most 32, so 9999 means
                        // nothing was found. Ties keep the first cell found, lowest cx then cy.
                        int minX = baseX - range;
                        int maxX = baseX + range;
                        int minY = baseY - range;
                        int maxY = baseY + range;
                        if (minX < 0) {
                            minX = 0;
                        }
                        if (maxX > mapWidth) {
                            maxX = mapWidth;
                        }
                        if (minY < 0) {
                            minY = 0;
                        }
                        if (maxY > mapHeight) {
                            maxY = mapHeight;
                        }
                        // find the nearest enemy in range
                        int nearestDist = 9999;
                        byte target = 0;
                        int targetX = 0;
                        int targetY = 0;
                        for (int cx = minX; cx <= maxX; cx++) {
                            for (int cy = minY; cy <= maxY; cy++) {
                                if (unitMap[cx][cy] > 0) {
                                    int dist = (cx - baseX) * (cx - baseX) + (cy - baseY) * (cy - baseY);
                                    if (dist < nearestDist) {
                                        nearestDist = dist;
                                        target = unitMap[cx][cy];
                                        targetX = cx;
                                        targetY = cy;
                                    }
                                }
                            }
                        }
                        if (nearestDist < 9999) {
                            int fromX = baseX * cellWidth - scrollX * cellWidth + cellWidth / 2;
                            int fromY = baseY * cellHeight - scrollY * cellHeight + cellHeight / 2;
                            int toX = targetX * cellWidth - scrollX * cellWidth + cellWidth / 2;
                            int toY = targetY * cellHeight - scrollY * cellHeight + cellHeight / 2;
                            graphics.setColor(127, 255, 127);
                            graphics.drawLine(fromX, fromY, toX + 1, toY);
                            graphics.drawLine(fromX, fromY, toX, toY + 1);
                            graphics.setColor(0, 255, 0);
                            graphics.drawLine(fromX, fromY, toX, toY);
                            // Each shot takes 2 health, and an enemy is removed only once its
                            // health goes below zero. Health 1 becomes -1 and is removed; health 2
                            // becomes 0 and needs one more shot. Removal clears both the units
                            // row and its unitMap cell.
                            if (units[target][1] >= 0) {
                                units[target][1] = (byte) (units[target][1] - 2);
                                if (units[target][1] < 0) {
                                    units[target][1] = 0;
                                    units[target][0] = 0;
                                    unitMap[targetX][targetY] = 0;
                                }
                            }
                        }
                    }
                    // Unlike a type 1 base, this timer is decremented on every call, including the
                    // one that just set it to 5, so the base fires once every 5 calls.
                    enemyBases[base][5]--;
                    // A destroyed type 2 base clears its two cells.
                    if (enemyBases[base][3] <= 0) {
                        enemyBases[base][0] = 0;
                        byte baseX = enemyBases[base][1];
                        byte baseY = enemyBases[base][2];
                        buildingMap[baseX][baseY] = 0;
                        buildingMap[baseX][baseY - 1] = 0;
                    }
                }
            }
        }
    }

    /**
     * Runs one pass over building slots 0 to 40. It advances construction, spawns, pulses, firing,
     * healing and teleporting, and draws the effects into g. Nothing changes if the guard value
     * does not match.
     */
    public void updateBuildings(Graphics g) {
        if (guardKeyC != GuardTable.keys[7]) {
            return;
        }
        int nearUnit = 0;
        int tileY = 0;
        // The list is rebuilt on every pass, so it only holds buildings still under construction in
        // this pass.
        constructionBarCount = 0;
        for (int buildingIndex = 0; buildingIndex <= 40; buildingIndex++) {
            if (buildings[buildingIndex][0] > 0) {
                // Negative state means the building is still under construction
                if (buildings[buildingIndex][4] < 0) {
                    constructionBars[constructionBarCount][0] = buildings[buildingIndex][1];
                    constructionBars[constructionBarCount][1] = buildings[buildingIndex][2];
                    constructionBars[constructionBarCount][2] = buildings[buildingIndex][4];
                    constructionBarCount++;
                    // The count never goes above 9. Once it reaches 9, later bars keep overwriting
                    // row 9, so constructionBars needs at least 10 rows.
                    if (constructionBarCount > 9) {
                        constructionBarCount = 9;
                    }
                    // Construction only advances while a unit of type 9 or 10 stands on the
                    // building's own cell. All 50 unit rows are checked.
                    nearUnit = 0;
                    for (int u = 0; u < 50; u++) {
                        if (units[u][4] == buildings[buildingIndex][1] && units[u][5] == buildings[buildingIndex][2] && (units[u][0] == 9 || units[u][0] == 10)) {
                            nearUnit = 1;
                        }
                    }
                    if (nearUnit == 1) {
                        // The state counts up toward zero, so a state of -30 needs 30 passes with
                        // a builder present.
                        buildings[buildingIndex][4]++;
                        if (buildings[buildingIndex][4] == 0) {
                            buildings[buildingIndex][4] = 0;
                            // Offsets k 0 to 6 select up to seven footprint cells around the
                            // building, depending on its kind. cellX starts at 99 for any offset that
                            // this kind does not use.
                            for (int k = 0; k < 7; k++) {
                                int cellX = 99;
                                if (k == 0 && buildings[buildingIndex][0] == 2) {
                                    cellX = buildings[buildingIndex][1];
                                    tileY = buildings[buildingIndex][2] - 2;
                                }
                                if (k == 1 && (buildings[buildingIndex][0] == 1 || buildings[buildingIndex][0] == 4 || buildings[buildingIndex][0] == 5 || buildings[buildingIndex][0] == 6)) {
                                    cellX = buildings[buildingIndex][1] - 1;
                                    tileY = buildings[buildingIndex][2] - 1;
                                }
                                if (k == 2) {
                                    cellX = buildings[buildingIndex][1];
                                    tileY = buildings[buildingIndex][2] - 1;
                                }
                                if (k == 3 && (buildings[buildingIndex][0] == 1 || buildings[buildingIndex][0] == 4 || buildings[buildingIndex][0] == 6)) {
                                    cellX = buildings[buildingIndex][1] + 1;
                                    tileY = buildings[buildingIndex][2] - 1;
                                }
                                if (k == 4 && (buildings[buildingIndex][0] == 1 || buildings[buildingIndex][0] == 4 || buildings[buildingIndex][0] == 5 || buildings[buildingIndex][0] == 6)) {
                                    cellX = buildings[buildingIndex][1] - 1;
                                    tileY = buildings[buildingIndex][2];
                                }
                                if (k == 5) {
                                    cellX = buildings[buildingIndex][1];
                                    tileY = buildings[buildingIndex][2];
                                }
                                if (k == 6 && (buildings[buildingIndex][0] == 1 || buildings[buildingIndex][0] == 4 || buildings[buildingIndex][0] == 6)) {
                                    cellX = buildings[buildingIndex][1] + 1;
                                    tileY = buildings[buildingIndex][2];
                                }
                                // mapWidth and mapHeight are used as the last valid index, so both
                                // bounds are inclusive.
                                if (cellX <= mapWidth && tileY <= mapHeight && cellX >= 0 && tileY >= 0) {
                                    buildingMap[cellX][tileY] = (byte)(buildingMap[cellX][tileY] + 50);
                                }
                            }
                            // On completion, each kind gets its starting state and timer. Each
                            // hintShown entry makes its message show only once, and showing it sets
                            // gameState to 6.
                            if (buildings[buildingIndex][0] == 2) {
                                buildings[buildingIndex][4] = (byte)depletionPulses;
                                buildings[buildingIndex][5] = 20;
                                if (hintShown[2] == 0) {
                                    hintShown[2] = 1;
                                    setMessage(1002);
                                    gameState = 6;
                                }
                            }
                            if (buildings[buildingIndex][0] == 1) {
                                buildings[buildingIndex][4] = 0;
                                buildings[buildingIndex][5] = 111;
                                if (hintShown[4] == 0) {
                                    hintShown[4] = 1;
                                    setMessage(1004);
                                    gameState = 6;
                                }
                            }
                            if (buildings[buildingIndex][0] == 4) {
                                buildings[buildingIndex][4] = 1;
                                buildings[buildingIndex][5] = 10;
                                if (hintShown[5] == 0) {
                                    hintShown[5] = 1;
                                    setMessage(1005);
                                    gameState = 6;
                                }
                            }
                            if (buildings[buildingIndex][0] == 3 && hintShown[7] == 0) {
                                hintShown[7] = 1;
                                setMessage(1007);
                                gameState = 6;
                            }
                            if (buildings[buildingIndex][0] == 6) {
                                buildings[buildingIndex][4] = 0;
                                buildings[buildingIndex][5] = 111;
                                if (hintShown[4] == 0) {
                                    hintShown[4] = 1;
                                    setMessage(1004);
                                    gameState = 6;
                                }
                            }
                            if (buildings[buildingIndex][0] == 5) {
                                buildings[buildingIndex][4] = 0;
                                buildings[buildingIndex][5] = 111;
                                if (hintShown[6] == 0) {
                                    hintShown[6] = 1;
                                    setMessage(1006);
                                    gameState = 6;
                                }
                            }
                        }
                    }
                }
                else {
                    if (buildings[buildingIndex][0] == 1 || buildings[buildingIndex][0] == 6) {
                        // Spawns when the timer reaches 0. It tries the building's cell first, then
                        // the cell to the left, then the cell to the right. If all three are
                        // blocked, the timer stays 0 and the spawn is retried on the next pass.
                        if (buildings[buildingIndex][5] == 0) {
                            buildings[buildingIndex][5] = 111;
                            // The neighbours at cellCol-1 and cellCol+1 are read directly, so this
                            // building must not sit on the first or last column.
                            byte cellCol = buildings[buildingIndex][1];
                            byte cellRow = buildings[buildingIndex][2];
                            if (unitMap[cellCol][cellRow] == 0 && alienMap[cellCol][cellRow] == 0) {
                                // buildings[4] is passed as the unit type. Values above 10 select the
                                // variant form in spawnUnit.
                                spawnUnit(cellCol, cellRow, buildings[buildingIndex][4]);
                            }
                            else if (unitMap[cellCol - 1][cellRow] == 0 && alienMap[cellCol - 1][cellRow] == 0) {
                                spawnUnit(cellCol - 1, cellRow, buildings[buildingIndex][4]);
                            }
                            else if (unitMap[cellCol + 1][cellRow] == 0 && alienMap[cellCol + 1][cellRow] == 0) {
                                spawnUnit(cellCol + 1, cellRow, buildings[buildingIndex][4]);
                            }
                            else {
                                buildings[buildingIndex][5] = 0;
                            }
                        }
                        // Only timers from 1 to 100 count down here, so 111 holds until something
                        // else lowers it.
                        if (buildings[buildingIndex][5] <= 100 && buildings[buildingIndex][5] > 0) {
                            buildings[buildingIndex][5]--;
                        }
                    }
                    // Pulses only run while a unit occupies the building's cell.
                    if (buildings[buildingIndex][0] == 2 && unitMap[buildings[buildingIndex][1]][buildings[buildingIndex][2]] > 0) {
                        // The ring is drawn for the first six timer values after a reset, from
                        // pulseInterval down to pulseInterval-5, and only while the cell is on screen. Its
                        // size is (pulseInterval - timer) * 4, which gives 0, 4, 8 and so on up to 20.
                        if (buildings[buildingIndex][5] > pulseInterval - 6 && buildings[buildingIndex][1] >= scrollX && buildings[buildingIndex][2] - 1 >= scrollY && buildings[buildingIndex][1] <= scrollX + viewCols && buildings[buildingIndex][2] - 1 <= scrollY + viewRows) {
                            g.setColor(0, 255, 255);
                            // The x and y are shifted back by half the size, so the three rings
                            // stay centred and each ring is 2 pixels smaller than the one before.
                            g.drawRoundRect((buildings[buildingIndex][1] - scrollX) * cellWidth + 8 - (pulseInterval - buildings[buildingIndex][5]) * 2, (buildings[buildingIndex][2] - scrollY) * cellHeight - 28 - (pulseInterval - buildings[buildingIndex][5]) * 2, (pulseInterval - buildings[buildingIndex][5]) * 4, (pulseInterval - buildings[buildingIndex][5]) * 4, (pulseInterval - buildings[buildingIndex][5]) * 4, (pulseInterval - buildings[buildingIndex][5]) * 4);
                            g.setColor(0, 127, 255);
                            g.drawRoundRect((buildings[buildingIndex][1] - scrollX) * cellWidth + 8 - (pulseInterval - buildings[buildingIndex][5]) * 2, (buildings[buildingIndex][2] - scrollY) * cellHeight - 28 - (pulseInterval - buildings[buildingIndex][5]) * 2, (pulseInterval - buildings[buildingIndex][5]) * 4 - 2, (pulseInterval - buildings[buildingIndex][5]) * 4 - 2, (pulseInterval - buildings[buildingIndex][5]) * 4 - 2, (pulseInterval - buildings[buildingIndex][5]) * 4 - 2);
                            g.setColor(0, 0, 255);
                            g.drawRoundRect((buildings[buildingIndex][1] - scrollX) * cellWidth + 8 - (pulseInterval - buildings[buildingIndex][5]) * 2, (buildings[buildingIndex][2] - scrollY) * cellHeight - 28 - (pulseInterval - buildings[buildingIndex][5]) * 2, (pulseInterval - buildings[buildingIndex][5]) * 4 - 4, (pulseInterval - buildings[buildingIndex][5]) * 4 - 4, (pulseInterval - buildings[buildingIndex][5]) * 4 - 4, (pulseInterval - buildings[buildingIndex][5]) * 4 - 4);
                        }
                        // Each pulse lowers counter [4] and scans a 9 by 9 block around the building,
                        // clipped to the map. Deposit tiles 10 to 15 only lose a step when the
                        // counter reaches 0.
                        if (buildings[buildingIndex][5] == 0) {
                            buildings[buildingIndex][5] = (byte)pulseInterval;
                            buildings[buildingIndex][4]--;
                            int left = buildings[buildingIndex][1] - 4;
                            int top = buildings[buildingIndex][2] - 4;
                            int right = left + 8;
                            int bottom = top + 8;
                            if (left < 0) {
                                left = 0;
                            }
                            if (top < 0) {
                                top = 0;
                            }
                            if (right > mapWidth) {
                                right = mapWidth;
                            }
                            if (bottom > mapHeight) {
                                bottom = mapHeight;
                            }
                            int count = 0;
                            for (int x = left; x <= right; x++) {
                                for (tileY = top; tileY <= bottom; tileY++) {
                                    if (tiles[x][tileY] >= 10 && tiles[x][tileY] <= 15) {
                                        count++;
                                    }
                                    if (buildings[buildingIndex][4] == 0 && tiles[x][tileY] >= 10 && tiles[x][tileY] <= 15) {
                                        tiles[x][tileY]--;
                                        // A tile that drops to 9 becomes 0, so a deposit at 10 is
                                        // used up by one depleting pulse.
                                        if (tiles[x][tileY] == 9) {
                                            tiles[x][tileY] = 0;
                                        }
                                    }
                                }
                            }
                            // Adds count/3 rounded up, so a count of 7 adds (7+2)/3 = 3.
                            money += (byte)((count + 2) / 3);
                            if (buildings[buildingIndex][4] == 0) {
                                buildings[buildingIndex][4] = (byte)depletionPulses;
                            }
                        }
                        // This runs after the reset, so the timer is pulseInterval-1 after a pulse.
                        buildings[buildingIndex][5]--;
                    }
                    if (buildings[buildingIndex][0] == 3) {
                        // Tower stats come from unitStats rows 5 to 7, chosen by variant [6].
                        // Column 3 is the range, column 2 the reload and column 4 the damage.
                        byte range = unitStats[5 + buildings[buildingIndex][6]][3];
                        if (buildings[buildingIndex][5] == 0) {
                            buildings[buildingIndex][5] = unitStats[5 + buildings[buildingIndex][6]][2];
                            byte tx = buildings[buildingIndex][1];
                            tileY = buildings[buildingIndex][2];
                            int left = tx - range;
                            int right = tx + range;
                            int top = tileY - range;
                            int bottom = tileY + range;
                            if (left < 0) {
                                left = 0;
                            }
                            if (right > mapWidth) {
                                right = mapWidth;
                            }
                            if (top < 0) {
                                top = 0;
                            }
                            if (bottom > mapHeight) {
                                bottom = mapHeight;
                            }
                            // Find the closest target within range
                            int bestDist = 9999;
                            byte bestId = 0;
                            int bestX = 0;
                            int bestY = 0;
                            for (int x = left; x <= right; x++) {
                                for (int y = top; y <= bottom; y++) {
                                    // Distance is compared squared. On a tie, the first cell in
                                    // scan order wins, meaning lower x and then lower y. Variant 2
                                    // only targets aliens whose [0] is above 1.
                                    if ((alienMap[x][y] > 0 && (buildings[buildingIndex][6] == 0 || buildings[buildingIndex][6] == 1)) || (alienMap[x][y] > 0 && buildings[buildingIndex][6] == 2 && aliens[alienMap[x][y]][0] > 1)) {
                                        int dist = (x - tx) * (x - tx) + (y - tileY) * (y - tileY);
                                        if (dist < bestDist) {
                                            bestDist = dist;
                                            bestId = alienMap[x][y];
                                            bestX = x;
                                            bestY = y;
                                        }
                                    }
                                }
                            }
                            // bestDist still being 9999 means no target was found.
                            if (bestDist < 9999) {
                                if (buildings[buildingIndex][6] == 0 || buildings[buildingIndex][6] == 2) {
                                    int x1 = tx * cellWidth - scrollX * cellWidth + cellWidth / 2 + offsetX;
                                    int y1 = tileY * cellHeight - scrollY * cellHeight + offsetY;
                                    int x2 = bestX * cellWidth - scrollX * cellWidth + cellWidth / 2 + offsetX;
                                    int y2 = bestY * cellHeight - scrollY * cellHeight + cellHeight / 2 + offsetY;
                                    g.setColor(127, 127, 255);
                                    // Two lines offset by one pixel plus a centre line make a beam
                                    // three pixels wide.
                                    g.drawLine(x1, y1, x2 + 1, y2);
                                    g.drawLine(x1, y1, x2, y2 + 1);
                                    g.setColor(0, 127, 255);
                                    g.drawLine(x1, y1, x2, y2);
                                    if (aliens[bestId][1] > 0) {
                                        // Damage stops at 0, and an alien already at 0 takes no
                                        // more damage.
                                        aliens[bestId][1] = (byte)(aliens[bestId][1] - unitStats[5 + buildings[buildingIndex][6]][4]);
                                        if (aliens[bestId][1] < 0) {
                                            aliens[bestId][1] = 0;
                                        }
                                    }
                                }
                                if (buildings[buildingIndex][6] == 1) {
                                    // Variant 1 fires a projectile instead of a beam, using stats
                                    // from unitStats row 6.
                                    fireShot(tx, tileY, bestX, bestY, unitStats[6][2], unitStats[6][4], unitStats[6][5]);
                                }
                            }
                        }
                        buildings[buildingIndex][5]--;
                    }
                    if (buildings[buildingIndex][0] == 4 && buildings[buildingIndex][4] < 1000) {
                        // Every repairInterval passes, each unit in the three cells from x-1 to x+1
                        // gains one point, up to the maximum in unitStats[unit type][0].
                        if (buildings[buildingIndex][5] <= 0) {
                            for (int dx = -1; dx <= 1; dx++) {
                                byte unitId = unitMap[buildings[buildingIndex][1] + dx][buildings[buildingIndex][2]];
                                if (unitId > 0 && units[unitId][1] < unitStats[units[unitId][0]][0]) {
                                    units[unitId][1]++;
                                }
                            }
                            buildings[buildingIndex][5] = (byte)repairInterval;
                        }
                        buildings[buildingIndex][5]--;
                    }
                    if (buildings[buildingIndex][0] == 5) {
                        // Move units standing on this building next to the following building of the same kind
                        for (int x = buildings[buildingIndex][1] - 1; x <= buildings[buildingIndex][1]; x++) {
                            for (int y = buildings[buildingIndex][2] - 1; y <= buildings[buildingIndex][2]; y++) {
                                if (unitMap[x][y] > 0) {
                                    int other = buildingIndex + 1;
                                    while (buildings[other][0] != 5) {
                                        if (++other > 40) {
                                            other = 0;
                                        }
                                    }
                                    // The destination is the 4 by 4 block from -2 to +1 around the
                                    // partner. After the first move, unitMap[x][y] is 0, so each
                                    // unit moves only once, to the first cell free of units and buildings
                                    // with a tile of 20 or less.
                                    for (int nx = buildings[other][1] - 2; nx <= buildings[other][1] + 1; nx++) {
                                        for (int ny = buildings[other][2] - 2; ny <= buildings[other][2] + 1; ny++) {
                                            byte unitId = unitMap[x][y];
                                            if (unitId > 0 && unitMap[nx][ny] == 0 && buildingMap[nx][ny] == 0 && tiles[nx][ny] <= 20) {
                                                // The position, the target fields [8], [9], [12] and
                                                // [13], and the progress fields [10] and [11] are
                                                // all reset to the new cell.
                                                units[unitId][4] = (byte)nx;
                                                units[unitId][5] = (byte)ny;
                                                units[unitId][8] = (byte)nx;
                                                units[unitId][9] = (byte)ny;
                                                units[unitId][10] = 0;
                                                units[unitId][11] = 0;
                                                units[unitId][12] = (byte)nx;
                                                units[unitId][13] = (byte)ny;
                                                unitMap[nx][ny] = unitId;
                                                unitMap[x][y] = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts a unit in the first free units slot from 1 upward, so a unitMap of 0 always means
     * an empty cell. It does nothing when all 49 slots are in use. A type above 10 sets variant
     * flag [14], so 13 becomes type 3 with [14] = 1.
     */
    public void spawnUnit(int x, int y, int type) {
        if (guardKeyA != GuardTable.keys[5]) {
            return;
        }
        byte slot = 0;
        for (byte k = 1; k < 50; k++) {
            // The slot == 0 test keeps the first free slot and ignores the later ones.
            if (units[k][0] == 0 && slot == 0) {
                slot = k;
            }
        }
        if (slot > 0) {
            unitMap[x][y] = slot;
            if (type < 11) {
                units[slot][14] = 0;
            }
            if (type > 10) {
                type -= 10;
                units[slot][14] = 1;
            }
            units[slot][0] = (byte)type;
            // Base stats are read from unitStats[type]. The caller must pass a cell that is
            // inside the map.
            units[slot][1] = unitStats[type][0];
            units[slot][2] = 0;
            units[slot][3] = unitStats[type][2];
            units[slot][4] = (byte)x;
            units[slot][5] = (byte)y;
            units[slot][6] = 0;
            units[slot][7] = unitStats[type][1];
            units[slot][8] = 0;
            units[slot][9] = 0;
            units[slot][10] = 0;
            units[slot][11] = 0;
            units[slot][12] = (byte)x;
            units[slot][13] = (byte)y;
            units[slot][15] = 0;
            units[slot][16] = 0;
            if (type == 2) {
                units[slot][16] = 1;
            }
            if (type == 4 || type == 10) {
                units[slot][16] = 10;
            }
        }
    }

    /**
     * Same slot search as spawnUnit, but for aliens and alienMap, with stats from
     * alienStats[type]. Type 2 also starts with [15] and [16] set to 6.
     */
    public void spawnEnemy(int x, int y, int type) {
        if (buildKey != GuardTable.keys[3]) {
            return;
        }
        byte slot = 0;
        for (byte k = 1; k < 50; k++) {
            if (aliens[k][0] == 0 && slot == 0) {
                slot = k;
            }
        }
        if (slot > 0) {
            alienMap[x][y] = slot;
            aliens[slot][0] = (byte)type;
            aliens[slot][1] = alienStats[type][0];
            aliens[slot][2] = 0;
            aliens[slot][3] = alienStats[type][2];
            aliens[slot][4] = (byte)x;
            aliens[slot][5] = (byte)y;
            aliens[slot][6] = 0;
            aliens[slot][7] = alienStats[type][1];
            aliens[slot][14] = 1;
            aliens[slot][15] = 0;
            aliens[slot][16] = 0;
            if (type == 2) {
                aliens[slot][15] = 6;
                aliens[slot][16] = 6;
            }
        }
    }

    /**
     * Projectile slots are searched from 0. If no slot is free, slot 0 is reused.
     */
    public void fireShot(int fromX, int fromY, int toX, int toY, int power, byte speed, byte kind) {
        if (guardKeyA != GuardTable.keys[5]) {
            return;
        }
        byte slot = 0;
        for (byte k = 0; k < 50; k++) {
            if (effects[k][0] == 0 && slot == 0) {
                slot = k;
            }
        }
        effects[slot][0] = 1;
        effects[slot][1] = (byte)fromX;
        effects[slot][2] = (byte)fromY;
        effects[slot][3] = (byte)toX;
        effects[slot][4] = (byte)toY;
        effects[slot][5] = (byte)fromX;
        effects[slot][6] = (byte)fromY;
        effects[slot][7] = 0;
        // Distance along the dominant axis
        int delta;
        // Picks the axis with the larger distance. When both are equal, the y distance is used.
        if ((fromY - toY) * (fromY - toY) < (fromX - toX) * (fromX - toX)) {
            delta = fromX - toX;
        }
        else {
            delta = fromY - toY;
        }
        if (delta < 0) {
            delta *= -1;
        }
        // Firing at the shooter's own cell gives a delta of 0, and setting it to 1 avoids dividing
        // by zero.
        if (delta == 0) {
            delta = 1;
        }
        // For example, power 26 over a delta of 4 gives (26-6)/4 = 5. Integer division truncates,
        // and any power of 6 or less gives a step of 0 or below.
        byte stepSize = (byte)((power - 6) / delta);
        effects[slot][8] = stepSize;
        effects[slot][9] = speed;
        effects[slot][10] = kind;
        effects[slot][11] = 0;
    }

    /**
     * Draws and advances the 50 effect slots. effects[0]: 0 free, 1 in flight, 2 to 9 exploding.
     * Does nothing unless check6 equals GuardTable.keys[6].
     */
    public void paintEffects(Graphics g) {
        if (check6 != GuardTable.keys[6]) {
            return;
        }
        g.setColor(0,0,0);
        for (int i=0; i<50; i++){
          if (effects[i][0]==1) {  //in flight: step towards the target, then hit
            int shiftx = 0;
            int shifty = 0;
            //check movement
            effects[i][7]++;
            if (effects[i][5]<effects[i][3]){shiftx = 1;}
            if (effects[i][5]>effects[i][3]){shiftx = -1;}
            if (effects[i][6]<effects[i][4]){shifty = 1;}
            if (effects[i][6]>effects[i][4]){shifty = -1;}
            // effects[7] counts frames in the current tile, and the shot advances one tile once it
            // reaches effects[8].
            if (effects[i][7]>=effects[i][8]){
              effects[i][7]=0;
              effects[i][5] = (byte)(effects[i][5] + shiftx);
              effects[i][6] = (byte)(effects[i][6] + shifty);
              // Reaching the target tile switches to state 2 (impact) on the next pass.
              if (effects[i][5]==effects[i][3] && effects[i][6]==effects[i][4]) {effects[i][0]=2;}
            }
            //arc height from the distance travelled
            int distx = effects[i][3]-effects[i][1];
            if (distx<0) {distx = distx*-1;}
            int disty = effects[i][4]-effects[i][2];
            if (disty<0) {disty = disty*-1;}
            int disti;
            if (distx>disty){disti=distx;}
            else {disti=disty;}
            distx = effects[i][5]-effects[i][1];
            if (distx<0) {distx = distx*-1;}
            disty = effects[i][6]-effects[i][2];
            if (disty<0) {disty = disty*-1;}
            int distj;
            if (distx>disty){distj=distx;}
            else {distj=disty;}
            // Arc height: effects[11] rises by one per frame while the shot has covered less than
            // half the longer-axis distance, then falls, never below 0. With 6 tiles to go, it
            // climbs for the first 3 tiles.
            if (distj<(disti/2)){effects[i][11]++;}
            if (distj>=(disti/2)){if (effects[i][11]>0) {effects[i][11]--;}}

          if(effects[i][5]>=scrollX && effects[i][6]>=scrollY && effects[i][5]<(scrollX+viewCols) && effects[i][6]<(scrollY+viewRows)) {
            // Sub-tile pixel offset grows with the frames spent in the current tile: shift 1,
            // cellWidth 16, effects[7]=2, effects[8]=4 gives 8 px. Because effects[7] resets at
            // effects[8], the offset stays below one tile.
            shiftx = (shiftx * cellWidth * effects[i][7]) / effects[i][8];
            shifty = (shifty * cellHeight * effects[i][7]) / effects[i][8];
            g.drawLine((((effects[i][5])-scrollX)*cellWidth)+shiftx+4+offsetX,(((effects[i][6])-scrollY)*cellHeight)+shifty+15+offsetY,
                      (((effects[i][5])-scrollX)*cellWidth)+shiftx+12+offsetX,(((effects[i][6])-scrollY)*cellHeight)+shifty+15+offsetY);
            g.drawLine((((effects[i][5])-scrollX)*cellWidth)+shiftx+4+offsetX,(((effects[i][6])-scrollY)*cellHeight)+shifty+16+offsetY,
                      (((effects[i][5])-scrollX)*cellWidth)+shiftx+12+offsetX,(((effects[i][6])-scrollY)*cellHeight)+shifty+16+offsetY);
            // The 16x16 clip selects one sprite cell. Subtracting effects[11] lifts the shot by
            // its arc height.
            g.clipRect((((effects[i][5])-scrollX)*cellWidth)+shiftx+offsetX,(((effects[i][6])-scrollY)*cellHeight)+shifty-effects[i][11]+offsetY,16,16);
            g.drawImage(objectsImage,(((effects[i][5])-scrollX)*cellWidth)+shiftx+offsetX,(((effects[i][6])-scrollY)*cellHeight)+shifty-effects[i][11]-48+offsetY,Graphics.TOP | Graphics.LEFT);
            g.setClip(0,0,screenWidth,320);
          }
          }
          if (effects[i][0]>1) {
            int minx = -1;
            int miny = -1;
            int maxx = 1;
            int maxy = 1;
            // Neighbour range is narrowed at map edges so unitMap and alienMap are never indexed
            // below 0 or past mapWidth/mapHeight.
            if (effects[i][5]==0){minx = 0;}
            if (effects[i][5]==mapWidth){maxx = 0;}
            if (effects[i][6]==0){miny = 0;}
            if (effects[i][6]==mapHeight){maxy = 0;}
            if (effects[i][0]==2 ) {
              for (int j=0; j<=40; j++){
                if (enemyBases[j][1]>=(effects[i][5]+minx) && enemyBases[j][1]<=(effects[i][5]+maxx) && enemyBases[j][2]>=(effects[i][6]+miny) && enemyBases[j][2]<=(effects[i][6]+maxy)) {
                    enemyBases[j][3] = (byte)(enemyBases[j][3] - effects[i][10]);
                    if (enemyBases[j][3]<0) {enemyBases[j][3] = 0;}
                }
              }
            }
            for (int j=minx; j<=maxx; j++) {
              for (int m=miny; m<=maxy; m++) {
                if (effects[i][0]==2) {
                  if (unitMap[effects[i][5]+j][effects[i][6]+m]>0) {}
                  byte firedid = alienMap[effects[i][5]+j][effects[i][6]+m];
                  if (firedid>0) {
                	//hit alien
                    aliens[firedid][1] = (byte)(aliens[firedid][1] - effects[i][9]);
                    if (aliens[firedid][1]<0) {aliens[firedid][1] = 0;}
                  }
                }
                // Fragments drift outward by j*state*2 px, so the blast widens as the state
                // advances.
                g.clipRect((((effects[i][5])-scrollX)*cellWidth)+(j*effects[i][0]*2)+offsetX,(((effects[i][6])-scrollY)*cellHeight)+(m*effects[i][0]*2)+offsetY,16,16);
                if (effects[i][0]==2 || effects[i][0]>=8) {g.drawImage(objectsImage,(((effects[i][5])-scrollX)*cellWidth)+(j*effects[i][0]*2)+offsetX,(((effects[i][6])-scrollY)*cellHeight)+(m*effects[i][0]*2)+offsetY,Graphics.TOP | Graphics.LEFT);}
                if (effects[i][0]==3 || effects[i][0]==7) {g.drawImage(objectsImage,(((effects[i][5])-scrollX)*cellWidth)+(j*effects[i][0]*2)+offsetX,(((effects[i][6])-scrollY)*cellHeight)+(m*effects[i][0]*2)-16+offsetY,Graphics.TOP | Graphics.LEFT);}
                if (effects[i][0]==4 || effects[i][0]==5 || effects[i][0]==6) {g.drawImage(objectsImage,(((effects[i][5])-scrollX)*cellWidth)+(j*effects[i][0]*2)+offsetX,(((effects[i][6])-scrollY)*cellHeight)+(m*effects[i][0]*2)-32+offsetY,Graphics.TOP | Graphics.LEFT);}
                g.setClip(0,0,screenWidth,320);
              }
            }
            // States 2 to 9 are explosion frames and 10 wraps to 0, which frees the slot. Damage
            // is dealt only in state 2, so each impact hits once.
            effects[i][0]++;
            if (effects[i][0]==10){effects[i][0]=0;}
          }
        }
    }

    /**
     * Writes unit indices into unitMap, marks active sectors in activeSectors, and writes alien indices
     * into alienMap.
     */
    public void updateGrid()
    {
        if (check6 != GuardTable.keys[6]) {
            return;
        }
        int i=0;
        byte j=0;
        for (i=0; i<50; i++) {
          if (units[i][0]>0 && units[i][14]==0) {	//update occupation grid with unit numbers
            j = units[i][4]; int k = units[i][5];
            // unitMap holds the unit index, and 0 reads as no unit.
            unitMap[j][k] = (byte)i;
            // activeSectors and sectorLinks use 10x10-tile sectors: tile (23,47) is sector (2,4).
            if (activeSectors[j/10][k/10]==0) {activeSectors[j/10][k/10]=1;}
            if (sectorLinks[(j/10)][(k/10)][0]>0) {
              int c = 0;
              for (int m=0; m<=9; m++) {
                // Entries are 100 + sectorX*10 + sectorY, so 123 marks sector (2,3) as active.
                // Zero entries are skipped.
                c = sectorLinks[(j/10)][(k/10)][m];
                if (c>0) {
                  c=c-100;
                  activeSectors[(c/10)][(c%10)] = 1;
                }
              }
            // Clearing entry 0 stops this sector's list being re-applied until it is set again.
            sectorLinks[(j/10)][(k/10)][0]=0;
            }
          }
          if (aliens[i][0]>0) {	//add aliens to alienMap (read by effects)
            // alienMap maps a tile to the index of the alien standing on it.
            alienMap[aliens[i][4]] [aliens[i][5]] = (byte)i;
          }
        }
    }

    /**
     * Draws health bars and explosions, fires at units and steps moving aliens one tile at a
     * time.
     */
    public void updateUnits(Graphics g)
    {
        if (check5 != GuardTable.keys[5]) {
            return;
        }
        int i=0;
        byte j=0;
        byte k=0;
        int l=0;
        int m=0;
        int n=0;
        int o=0;
        int p=0;
        int q=0;
        int r=0;
        //aliens
        for (i=0; i<=50; i++) {
          q = 0;
          if (aliens[i][0]>0) {
            j = aliens[i][4]; k = aliens[i][5];
            if (aliens[i][3]>0){aliens[i][3]--;}	//reload turn counter
            if (aliens[i][2]<20) {	//alive
              n = ((j)*cellWidth)-scrollX*cellWidth+offsetX;
              o = ((k)*cellHeight)-scrollY*cellHeight-2+offsetY;
              //offset while moving between tiles
              l = (aliens[i][10]*(alienStats[aliens[i][0]][1]-aliens[i][7])*cellWidth)/alienStats[aliens[i][0]][1];
              m = (aliens[i][11]*(alienStats[aliens[i][0]][1]-aliens[i][7])*cellHeight)/alienStats[aliens[i][0]][1]-aliens[i][15];
              if (n>=0 && n<=screenWidth && o>=0 && o<=screenHeight){
                //health bar
                g.setColor(255,0,0);
                g.drawLine(n+l,o+m,n+cellWidth-1+l,o+m);
                g.drawLine(n+l,o+m-1,n+cellWidth-1+l,o+m-1);
                g.setColor(0,255,0);
                // Green length is health over type maximum: 5 of 10 with cellWidth 16 gives 7 px.
                g.drawLine(n+l,o+m,n+l+(aliens[i][1]*(cellWidth-1))/alienStats[aliens[i][0]][0],o+m);
                g.drawLine(n+l,o+m-1,n+l+(aliens[i][1]*(cellWidth-1))/alienStats[aliens[i][0]][0],o+m-1);
              }
            }
            // Once health reaches 0 it keeps falling each frame, driving four fragments 2 px apart
            // per frame.
            if (aliens[i][1]<=0) { //explode
            	aliens[i][1]--;
              if (n>=0 && n<=screenWidth && o>=0 && o<=screenHeight){
                g.clipRect(n+(aliens[i][1]*2),o+(aliens[i][1]*2),16,16);
                g.drawImage(objectsImage,n+(aliens[i][1]*2)-16,o+(aliens[i][1]*2),Graphics.TOP | Graphics.LEFT);
                g.setClip(0,0,screenWidth,320);
                g.clipRect(n-(aliens[i][1]*2),o+(aliens[i][1]*2),16,16);
                g.drawImage(objectsImage,n-(aliens[i][1]*2)-16,o+(aliens[i][1]*2),Graphics.TOP | Graphics.LEFT);
                g.setClip(0,0,screenWidth,320);
                g.clipRect(n+(aliens[i][1]*2),o-(aliens[i][1]*2),16,16);
                g.drawImage(objectsImage,n+(aliens[i][1]*2)-16,o-(aliens[i][1]*2),Graphics.TOP | Graphics.LEFT);
                g.setClip(0,0,screenWidth,320);
                g.clipRect(n-(aliens[i][1]*2),o-(aliens[i][1]*2),16,16);
                g.drawImage(objectsImage,n-(aliens[i][1]*2)-16,o-(aliens[i][1]*2),Graphics.TOP | Graphics.LEFT);
                g.setClip(0,0,screenWidth,320);
              }
            }
            // After five explosion frames the slot and its alienMap entry are cleared.
            if (aliens[i][1]<-4) {
              aliens[i][0] = 0;
              alienMap[j][k] = 0;
            }
            p = alienStats[aliens[i][0]][3];
            // Fires only when idle (any unit) or in state 2/3 (only unit [6]), not mid-step, and
            // with the reload counter at 0.
            if ((aliens[i][2]==0 || aliens[i][2]==2 || aliens[i][2]==3) && aliens[i][0]<9 && aliens[i][7]==alienStats[aliens[i][0]][1] && aliens[i][3]==0) { //alien ready to fire, target unit
              n = j-p;
              l = j+p;
              o = k-p;
              m = k+p;
              if (n<0) {n=0;}
              if (l>mapWidth) {l=mapWidth;}
              if (o<0) {o=0;}
              if (m>mapHeight) {m=mapHeight;}
              // 9999 means no target found. Squared distances in range stay below it.
              q = 9999;
              r = 0;
              int a=0,c=0,e=0,tx=0,ty=0;
              for (a=n; a<=l; a++) {
                for (c=o; c<=m; c++) {
                  // && binds before ||, so the first clause means any unit while in state 0.
                  if ((unitMap[a][c]>0) && aliens[i][2]==0 || (unitMap[a][c]==aliens[i][6] && aliens[i][2]==2) || (unitMap[a][c]==aliens[i][6] && aliens[i][2]==3)) {
                    e = ((a-j)*(a-j))+((c-k)*(c-k));
                    if (e<q){
                      if (units[(unitMap[a][c])][14]==0){
                        q = e;
                        r = unitMap[a][c];
                        tx = a;
                        ty = c;
                      }
                    }
                  }
                }
              }
              // With nothing in range, locked (3) and state 5 fall back to idle.
              if (q == 9999 && aliens[i][2]==3) {aliens[i][2]=0;}
              if (q == 9999 && aliens[i][2]==5) {aliens[i][2]=0;}
              if (q<9999) {
                n = (j*cellWidth) - scrollX*cellWidth + (cellWidth/2);
                o = (k*cellHeight) - scrollY*cellHeight + (cellHeight/2);
                l = (tx*cellWidth) - scrollX*cellWidth + (cellWidth/2);
                m = (ty*cellHeight) - scrollY*cellHeight + (cellHeight/2);
                g.setColor(127,255,127);
                g.drawLine(n,o,l+1,m);
                g.drawLine(n,o,l,m+1);
                g.setColor(0,255,0);
                g.drawLine(n,o,l,m);
                aliens[i][3] = alienStats[aliens[i][0]][2];
                // The first shot at the assigned unit locks on (state 2 becomes 3).
                if (aliens[i][2]==2) {aliens[i][2]=3;}
                if (aliens[i][4]==4) {aliens[i][2]=5;}
                if (units[r][1]>=0) {
                  units[r][1] = (byte)(units[r][1] - alienStats[aliens[i][0]][4]);
                  // Killed unit: its slot is freed and its tile is cleared in unitMap.
                  if (units[r][1]<0)
                  {
                        units[r][1] = 0;
                        units[r][0] = 0;
                        unitMap[tx][ty] = 0;
                  }
                }
              }
            }
            q = 0;
            if ((aliens[i][2]==1 || aliens[i][2]==2) && aliens[i][0]<19 && aliens[i][7]<alienStats[aliens[i][0]][1] && q==0) {	//moving: wait, then step to the next tile
              if (aliens[i][7]>0) {
                aliens[i][7]--;
              } else {
                aliens[i][7] = alienStats[aliens[i][0]][1];
                // The alienMap entry moves with the alien so effects hit it at its new tile.
                byte door = alienMap[aliens[i][4]][aliens[i][5]];
                alienMap[aliens[i][4]][aliens[i][5]] = 0;
                aliens[i][4] = (byte)(aliens[i][4] + aliens[i][10]);
                aliens[i][5] = (byte)(aliens[i][5] + aliens[i][11]);
                alienMap[aliens[i][4]][aliens[i][5]] = door;
                // State 1 stops on arriving at its destination [8],[9]. State 2 keeps chasing.
                if (aliens[i][4]==aliens[i][8] && aliens[i][5]==aliens[i][9] && aliens[i][2]==1) {aliens[i][2]=0;}
              }
            } else if ((aliens[i][2]==1 || aliens[i][2]==2) && aliens[i][0]<19 && aliens[i][7]==alienStats[aliens[i][0]][1] && q==0) {	//plan the next step towards the target
              n = 0;
              o = 0;
              if (aliens[i][2]==2) {
                byte target = aliens[i][6];
                n=units[target][4];
                o=units[target][5];
                // If the chased unit is gone, head for the stored destination instead.
                if (units[target][0]==0) {aliens[i][2]=1;}
              }
              if (aliens[i][2]==1) {
                n=aliens[i][8];
                o=aliens[i][9];
              }
              int dx = 0;
              int dy = 0;
              if (aliens[i][4]<n) {dx=1;}
              if (aliens[i][4]>n) {dx=-1;}
              if (aliens[i][5]<o) {dy=1;}
              if (aliens[i][5]>o) {dy=-1;}
              // If the diagonal is blocked, try horizontal only, then vertical only. If all are
              // blocked, stand still and go idle.
              if ((tiles[aliens[i][4]+dx][aliens[i][5]+dy]>=20 && aliens[i][0]==1) || (alienMap[aliens[i][4]+dx][aliens[i][5]+dy]>0) || unitMap[aliens[i][4]+dx][aliens[i][5]+dy]>0) {
                  if ((tiles[aliens[i][4]+dx][aliens[i][5]]>=20 && aliens[i][0]!=2) || (alienMap[(aliens[i][4]+dx)][aliens[i][5]]!=0) || unitMap[(aliens[i][4]+dx)][aliens[i][5]]!=0 || dx==0) {
                      if ((tiles[aliens[i][4]][aliens[i][5]+dy]>=20 && aliens[i][0]!=2) || (alienMap[aliens[i][4]][aliens[i][5]+dy]!=0) || unitMap[aliens[i][4]][aliens[i][5]+dy]!=0 || dy==0) { //both directions blocked
                        dx = 0;
                        dy = 0;
                        aliens[i][2] = 0;
                      } else {
                        dx=0;
                      }
                  } else {
                    dy=0;
                  }
              }
              // Dropping [7] below the full step time makes the next frame take the countdown
              // branch.
              if (dx!=0 || dy!=0) {aliens[i][7]--;}
              aliens[i][10] = (byte)dx;
              aliens[i][11] = (byte)dy;
              aliens[i][12] = (byte)(dx+n);
              aliens[i][13] = (byte)(dy+o);
            }
          }
        }
    }

    /**
     * Picks the nearest live unit for each alien. Slot 0 is skipped, matching 0 meaning empty
     * in the grids.
     */
    public void assignTargets() {
        if (check7 != GuardTable.keys[7]) {
            return;
        }
        int q,r,e,i=0;
        for (i=1; i<50; i++) {
          q = 9999;
          r = 0;
          // Each alien is handled every fourth tick: alien 6 runs when messageTimer%4 is 2.
          if (aliens[i][0]>0 && (messageTimer%4)==(i%4)) {	//spread the search over four ticks
            if (aliens[i][2]!=3 ) { //if not already on unit, attack
              aliens[i][2]=2;
            }
            byte k = aliens[i][4];
            byte l = aliens[i][5];
            // An empty sector and full health send the alien idle, though [6] is still updated
            // below.
            if (activeSectors[(k/10)][(l/10)]==0 && aliens[i][1] == alienStats[aliens[i][0]][0]) {	//no units in this sector and full health: stop
              aliens[i][2] = 0;
            }
            for (int u=1; u<50; u++) {
              if (units[u][0]>0 && units[u][14]==0) {
                e = (aliens[i][4]-units[u][4])*(aliens[i][4]-units[u][4])
                    + (aliens[i][5]-units[u][5])*(aliens[i][5]-units[u][5]);
                // <= lets ties go to the higher unit index.
                if (e<=q) {
                  q = e;
                  r = u;
                }
              }
            }
            if (q<9999){
              aliens[i][6] = (byte)r;
            }
          }
        }
    }

    public void drawUnits(Graphics g) {
        // Nothing is drawn or updated unless guardKeyC matches GuardTable.keys[7].
        if (guardKeyC != GuardTable.keys[7]) return;
        int unit = 0;
        int moved = 0;
        int attacked = 0;
        // Slot 0 is never used, because a unitMap value of 0 means an empty cell.
        for (unit = 1; unit < 50; unit++) {
            moved = 0;
            if (this.units[unit][0] > 0) {
                attacked = 0;
                int j = this.units[unit][4];
                int k = this.units[unit][5];
                // A unit is handled only while its own cell still holds a nonzero unitMap id.
                if (this.unitMap[j][k] > 0) {
                    if (this.units[unit][3] > 0) {
                        this.units[unit][3]--;
                    } else {
                        this.units[unit][3] = 0;
                    }
                    // health bar above the unit
                    if ((this.units[unit][2] == 0) || (this.units[unit][2] < 20)) {
                        int px = j * this.cellWidth - this.scrollX * this.cellWidth + this.offsetX;
                        int py = k * this.cellHeight - this.scrollY * this.cellHeight - 2 + this.offsetY;
                        // Sub-cell slide along the step direction is (full step − remaining step)
                        // × cell size ÷ full step. For example, a full step of 4, remaining 3 and
                        // a 16-pixel cell give 1 × 16 / 4 = 4 pixels.
                        int psx = this.units[unit][10] * (this.unitStats[this.units[unit][0]][1] - this.units[unit][7]) * this.cellWidth / this.unitStats[this.units[unit][0]][1];
                        int psy = this.units[unit][11] * (this.unitStats[this.units[unit][0]][1] - this.units[unit][7]) * this.cellHeight / this.unitStats[this.units[unit][0]][1] - this.units[unit][15];
                        if ((px >= 0) && (px <= this.screenWidth) && (py >= 0) && (py <= this.screenHeight)) {
                            g.setColor(255, 0, 0);
                            g.drawLine(px + psx, py + psy, px + this.cellWidth - 1 + psx, py + psy);
                            g.drawLine(px + psx, py + psy - 1, px + this.cellWidth - 1 + psx, py + psy - 1);
                            if (this.units[unit][14] == 0) g.setColor(0, 255, 0);
                            else g.setColor(0, 255, 255);
                            // Bar length is health × (cellWidth − 1) ÷ unitStats[type][0]. For
                            // example, health 5 of 10 in a 16-pixel cell gives 5 × 15 / 10 = 7
                            // pixels.
                            g.drawLine(px + psx, py + psy, px + psx + this.units[unit][1] * (this.cellWidth - 1) / this.unitStats[this.units[unit][0]][0], py + psy);
                            g.drawLine(px + psx, py + psy - 1, px + psx + this.units[unit][1] * (this.cellWidth - 1) / this.unitStats[this.units[unit][0]][0], py + psy - 1);
                        }
                    }
                    byte b = this.unitStats[this.units[unit][0]][3];
                    if (this.units[unit][14] == 0) {
                        // look for the nearest target within range
                        if (((this.units[unit][2] == 0) || (this.units[unit][2] == 2) || (this.units[unit][2] == 3) || (this.units[unit][2] == 4) || (this.units[unit][2] == 5)) && (this.units[unit][0] < 9) && (this.units[unit][7] == this.unitStats[this.units[unit][0]][1]) && (this.units[unit][3] == 0)) {
                            int minx = j - b;
                            int maxx = j + b;
                            int miny = k - b;
                            int maxy = k + b;
                            if (minx < 0) minx = 0;
                            if (maxx > this.mapWidth) maxx = this.mapWidth;
                            if (miny < 0) miny = 0;
                            if (maxy > this.mapHeight) maxy = this.mapHeight;
                            // 9999 means no target found. It stays a safe sentinel only while 2 ×
                            // range² < 9999, so the range must be 70 or less.
                            int dd = 9999;
                            byte burn = 0;
                            int txx = 0;
                            int tyy = 0;
                            for (int sx = minx; sx <= maxx; sx++) {
                                for (int sy = miny; sy <= maxy; sy++) {
                                    // State 0 takes any alien cell. States 2 and 3 take only the
                                    // alien named in the unit's column 6. States 4 and 5 take
                                    // only the exact destination, and only while its buildingMap value
                                    // is above 100.
                                    if (((this.alienMap[sx][sy] > 0) && (this.units[unit][2] == 0)) || ((this.alienMap[sx][sy] == this.units[unit][6]) && (this.units[unit][2] == 2)) || ((this.alienMap[sx][sy] == this.units[unit][6]) && (this.units[unit][2] == 3)) || ((this.units[unit][8] == sx) && (this.units[unit][9] == sy) && (this.buildingMap[sx][sy] > 100) && ((this.units[unit][2] == 4) || (this.units[unit][2] == 5)))) {
                                        int d = (sx - j) * (sx - j) + (sy - k) * (sy - k);
                                        if (d < dd) {
                                            dd = d;
                                            burn = this.alienMap[sx][sy];
                                            txx = sx;
                                            tyy = sy;
                                        }
                                    }
                                }
                            }
                            // A unit already attacking falls back to state 0 once nothing in range
                            // matches.
                            if ((dd == 9999) && (this.units[unit][2] == 3)) this.units[unit][2] = 0;
                            if ((dd == 9999) && (this.units[unit][2] == 5)) this.units[unit][2] = 0;
                            if (dd < 9999) {
                                int x1 = j * this.cellWidth - this.scrollX * this.cellWidth + this.cellWidth / 2;
                                int y1 = k * this.cellHeight - this.scrollY * this.cellHeight + this.cellHeight / 2;
                                int x2 = txx * this.cellWidth - this.scrollX * this.cellWidth + this.cellWidth / 2;
                                int y2 = tyy * this.cellHeight - this.scrollY * this.cellHeight + this.cellHeight / 2;
                                // The first sighting moves state 2 to 3 and state 4 to 5, so later
                                // frames keep attacking rather than walking.
                                if (this.units[unit][2] == 2) this.units[unit][2] = 3;
                                if (this.units[unit][2] == 4) this.units[unit][2] = 5;
                                attacked = 1;
                                // Types 0 to 2 and type 4 hit at once with a drawn beam. Type 3
                                // launches a shot through fireShot instead.
                                if ((this.units[unit][0] < 3) || (this.units[unit][0] == 4)) {
                                    g.setColor(127, 127, 255);
                                    g.drawLine(x1, y1, x2 + 1, y2);
                                    g.drawLine(x1, y1, x2, y2 + 1);
                                    g.setColor(0, 0, 255);
                                    g.drawLine(x1, y1, x2, y2);
                                    this.units[unit][3] = this.unitStats[this.units[unit][0]][2];
                                    if ((this.units[unit][2] < 4) && (this.aliens[burn][1] > 0)) {
                                        this.aliens[burn][1] = ((byte) (this.aliens[burn][1] - this.unitStats[this.units[unit][0]][4]));
                                        // An alien at zero is held at zero, and the
                                        // attacker goes idle.
                                        if (this.aliens[burn][1] <= 0) {
                                            this.aliens[burn][1] = 0;
                                            this.units[unit][2] = 0;
                                        }
                                    }
                                    if (this.units[unit][2] > 3) {
                                        // Enemy rows 0 to 40 inclusive are scanned, and every
                                        // live enemy standing on the target cell takes the damage.
                                        for (int h = 0; h <= 40; h++) {
                                            if ((this.enemyBases[h][0] > 0) && (this.enemyBases[h][1] == txx) && (this.enemyBases[h][2] == tyy)) {
                                                this.enemyBases[h][3] = ((byte) (this.enemyBases[h][3] - this.unitStats[this.units[unit][0]][5]));
                                                if (this.enemyBases[h][3] <= 0) {
                                                    this.enemyBases[h][3] = 0;
                                                    this.units[unit][2] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (this.units[unit][0] == 3) {
                                    this.units[unit][3] = this.unitStats[this.units[unit][0]][2];
                                    fireShot(j, k, txx, tyy, this.unitStats[this.units[unit][0]][2], this.unitStats[this.units[unit][0]][4], this.unitStats[this.units[unit][0]][5]);
                                }
                            }
                        }
                        // A new step is chosen only when the unit is in state 1, 2 or 4, its type
                        // is below 11, its step counter is full and it did not fire this frame.
                        // Otherwise any step under way continues.
                        if (((this.units[unit][2] != 1) && (this.units[unit][2] != 2) && (this.units[unit][2] != 4)) || (this.units[unit][0] >= 11) || (this.units[unit][7] != this.unitStats[this.units[unit][0]][1]) || (attacked != 0)) {
                            // continue the step already under way
                            if (((this.units[unit][2] == 1) || (this.units[unit][2] == 2) || (this.units[unit][2] == 4)) && (this.units[unit][0] < 19) && (this.units[unit][7] < this.unitStats[this.units[unit][0]][1]) && (attacked == 0)) {
                                // Column 7 counts frames down from unitStats[type][1]. At 1 it
                                // refills and the unit moves one whole cell.
                                if (this.units[unit][7] > 1) {
                                    this.units[unit][7]--;
                                    this.units[unit][15]++;
                                    moved = 1;
                                    if (this.units[unit][15] > this.units[unit][16]) this.units[unit][15] = this.units[unit][16];
                                } else {
                                    this.units[unit][7] = this.unitStats[this.units[unit][0]][1];
                                    // The unitMap id must be read before its cell is cleared,
                                    // and written again at the new position. Otherwise the unit
                                    // vanishes from the grid.
                                    byte t = this.unitMap[this.units[unit][4]][this.units[unit][5]];
                                    this.unitMap[this.units[unit][4]][this.units[unit][5]] = 0;
                                    this.units[unit][4] = ((byte) (this.units[unit][4] + this.units[unit][10]));
                                    this.units[unit][5] = ((byte) (this.units[unit][5] + this.units[unit][11]));
                                    this.unitMap[this.units[unit][4]][this.units[unit][5]] = t;
                                    // Only state 1 ends on arrival. States 2 and 4 end through
                                    // their targets.
                                    if ((this.units[unit][4] == this.units[unit][8]) && (this.units[unit][5] == this.units[unit][9]) && (this.units[unit][2] == 1)) this.units[unit][2] = 0;
                                }
                            }
                        } else {
                            // choose the next step towards the goal
                            byte gx = 0;
                            byte gy = 0;
                            if (this.units[unit][2] == 2) {
                                byte bb = this.units[unit][6];
                                gx = this.aliens[bb][4];
                                gy = this.aliens[bb][5];
                                if (this.aliens[bb][0] == 0) this.units[unit][2] = 0;
                            }
                            if ((this.units[unit][2] == 1) || (this.units[unit][2] == 4)) {
                                gx = this.units[unit][8];
                                gy = this.units[unit][9];
                            }
                            int mx = 0;
                            int my = 0;
                            // Each axis moves by the sign of the distance to the goal, so travel
                            // is diagonal until one axis lines up.
                            if (this.units[unit][4] < gx) mx = 1;
                            if (this.units[unit][4] > gx) mx = -1;
                            if (this.units[unit][5] < gy) my = 1;
                            if (this.units[unit][5] > gy) my = -1;
                            // The diagonal step is tried first, then horizontal only, then
                            // vertical only, and otherwise the unit stops and goes to state 0.
                            // Tiles of 20 or more block every type except 4 and 10. Alien cells
                            // always block, and an occupied destination cell blocks.
                            if ((((this.tiles[this.units[unit][4] + mx][this.units[unit][5] + my] >= 20)) && (this.units[unit][0] != 4) && (this.units[unit][0] != 10)) || ((((this.unitMap[this.units[unit][4] + mx][this.units[unit][5] + my] > 0)) && (this.units[unit][4] + mx == this.units[unit][8]) && (this.units[unit][5] + my == this.units[unit][9])) || ((this.alienMap[this.units[unit][4] + mx][this.units[unit][5] + my] > 0)))) {
                                if ((((this.tiles[this.units[unit][4] + mx][this.units[unit][5]] >= 20)) && (this.units[unit][0] != 4) && (this.units[unit][0] != 10)) || ((((this.unitMap[this.units[unit][4] + mx][this.units[unit][5]] != 0)) && ((this.units[unit][4] + mx == this.units[unit][8]) || (this.units[unit][5] == this.units[unit][9]))) || ((this.alienMap[this.units[unit][4] + mx][this.units[unit][5]] != 0)) || (mx == 0))) {
                                    if ((((this.tiles[this.units[unit][4]][this.units[unit][5] + my] >= 20)) && (this.units[unit][0] != 4) && (this.units[unit][0] != 10)) || ((((this.unitMap[this.units[unit][4]][this.units[unit][5] + my] != 0)) && ((this.units[unit][4] == this.units[unit][8]) || (this.units[unit][5] + my == this.units[unit][9]))) || ((this.alienMap[this.units[unit][4]][this.units[unit][5] + my] != 0)) || (my == 0))) {
                                        mx = 0;
                                        my = 0;
                                        this.units[unit][2] = 0;
                                    } else mx = 0;
                                } else my = 0;
                            }
                            // Starting the countdown here makes the next frame take the continue
                            // branch instead of choosing again.
                            if ((mx != 0) || (my != 0)) this.units[unit][7]--;
                            this.units[unit][10] = ((byte) mx);
                            this.units[unit][11] = ((byte) my);
                            this.units[unit][12] = ((byte) (mx + gx));
                            this.units[unit][13] = ((byte) (my + gy));
                            this.units[unit][15]++;
                            moved = 1;
                            if (this.units[unit][15] > this.units[unit][16]) this.units[unit][15] = this.units[unit][16];
                        }
                    }
                    // The flag in column 14 clears as soon as any unit whose own flag is 0 stands
                    // within one cell.
                    if (this.units[unit][14] == 1) {
                        int minx = j - 1;
                        int maxx = j + 1;
                        int miny = k - 1;
                        int maxy = k + 1;
                        if (minx < 0) minx = 0;
                        if (maxx > this.mapWidth) maxx = this.mapWidth;
                        if (miny < 0) miny = 0;
                        if (maxy > this.mapHeight) maxy = this.mapHeight;
                        for (int sx = minx; sx <= maxx; sx++) {
                            for (int sy = miny; sy <= maxy; sy++) {
                                if ((this.unitMap[sx][sy] > 0) && (this.units[this.unitMap[sx][sy]][14] == 0)) this.units[unit][14] = 0;
                            }
                        }
                    }
                    // Column 15 rises by 1 per moving frame up to column 16 and falls by 1 while
                    // still. It raises the health bar.
                    if ((moved == 0) && (this.units[unit][15] > 0)) this.units[unit][15]--;
                }
            }
        }
    }

    /**
     * Terrain is left unchanged unless buildKey matches GuardTable.keys[3].
     */
    private void generateTerrain() { if (MiningCanvas.buildKey != GuardTable.keys[3]) return;
        // Row and column 0 are skipped, and i + 1 and j + 1 are read, so tiles must be larger than
        // mapWidth × mapHeight.
        for (int i = 1; i < this.mapWidth; i++) {
            for (int j = 1; j < this.mapHeight; j++) {
                if (this.tiles[i][j] >= 20) {
                    int x = this.tiles[i - 1][j] / 20;
                    int y = this.tiles[i + 1][j] / 20;
                    int z = this.tiles[i][j - 1] / 20;
                    int w = this.tiles[i][j + 1] / 20;
                    // Each orthogonal neighbour that is not a wall (value below 20) adds bit 1, 2,
                    // 4 or 8. For example, walls to the left and right only give 20 + 4 + 8 = 32.
                    // Left and upper neighbours are already rewritten, but they stay in 20..35, so
                    // dividing by 20 still gives 1.
                    this.tiles[i][j] = ((byte) (20 + (1 - x) + (1 - y) * 2 + (1 - z) * 4 + (1 - w) * 8));
                    // A neighbour of 40 or more divides to 2 or more and can push the sum below
                    // 20.
                    if (this.tiles[i][j] < 20) this.tiles[i][j] = 20;
                }
                // Decorations go only on empty cells. A cell changed by an earlier check is
                // skipped by the later ones.
                if ((this.tiles[i][j] == 0) && (randomInt(75) < 2)) this.tiles[i][j] = 5;
                if ((this.tiles[i][j] == 0) && (randomInt(50) < 2)) this.tiles[i][j] = 6;
                // This two-tile decoration needs the cell above empty too. That row is already
                // visited, so it is not overwritten later.
                if ((this.tiles[i][j] == 0) && (this.tiles[i][(j - 1)] == 0) && (randomInt(70) < 2)) {
                    this.tiles[i][j] = 8;
                    this.tiles[i][(j - 1)] = 7;
                }
            }
        }
    }

   private void loadLevel(int level, int variant)
{
	 // integrity check against the shared guard table
	 if(drawGuard!=GuardTable.keys[1])return;
    pulseInterval = 15;
    int bonusCode = 0;
    idleCount = 0;

    // Only field 0 of each of the 50 records is cleared; the other fields keep the previous
    // level's values.
    for (int idx = 0; idx < 50; idx++) {
        effects[idx][0] = 0;
        aliens[idx][0] = 0;
        units[idx][0] = 0;
        buildings[idx][0] = 0;
        enemyBases[idx][0] = 0;
    }
    for (int idx = 0; idx < 50; idx++) {
        for (int col = 0; col < 50; col++) {
            unitMap[idx][col] = 0;
            alienMap[idx][col] = 0;
            buildingMap[idx][col] = 0;
        }
    }
    // The first two indices of activeSectors and sectorLinks match the cell column and row used by
    // buildCell, 0 to 4. sectorLinks holds up to 10 entries per cell.
    for (int idx = 0; idx <= 4; idx++) {
        for (int col = 0; col <= 4; col++) {
            activeSectors[idx][col] = 0;
            for (int depth = 0; depth <= 9; depth++) {
                sectorLinks[idx][col][depth] = 0;
            }
        }
    }

    // A level outside 1 to 10 matches no block. Map size, energy and scroll then keep their
    // previous values, while the resets and the hint scan still run.
    if (level == 1) {
        mapWidth = 39;
        mapHeight = 19;

        // The first two arguments are the column and row of a 10x10 cell. Each level fills a grid
        // of (mapWidth + 1) / 10 by (mapHeight + 1) / 10 cells, here 4 by 2 for a 39x19 map.
        buildCell(0, 0, 1, 0, 1, 0, 0, 1, 5, 0);
        buildCell(1, 0, 0, 0, 1, 0, 0, 16, 0, 1);
        buildCell(2, 0, 0, 0, 1, 0, 0, 2, 0, 0);
        buildCell(3, 0, 0, 1, 1, 0, 0, 17, 6, 6);
        buildCell(0, 1, 1, 0, 0, 1, 0, 1, 8, 0);
        buildCell(1, 1, 0, 0, 0, 1, 0, 16, 0, 1);
        buildCell(2, 1, 0, 1, 0, 1, 0, 1, 8, 0);
        buildCell(3, 1, 1, 1, 0, 1, 0, 17, 24, 1);

        sectorLinks[2][1][0] = 120;
        activeSectors[1][1] = 1;

        spawnUnit(5, 15, 9);
        spawnUnit(7, 15, 1);
        spawnUnit(7, 14, 1);
        spawnUnit(17, 15, 11);
        spawnUnit(13, 3, 12);

        scrollX = 0;
        // The view starts at the bottom-left: with mapHeight 19 and viewRows 10, scrollY is 9.
        scrollY = mapHeight - viewRows;
        energy = 7000;
        maxEnergy = 7000;
        money = 100;
        maxMoney = 9999;
        moneyGoal = 300;
        messageTimer = 0;
        // The delay shrinks as alienLevel grows: 15, 11, 7 and 3 for alienLevel 0 to 3.
        enemyDelay = 15 - alienLevel * 4;
    }

    if (level == 2) {
        mapWidth = 39;
        mapHeight = 39;

        buildCell(0, 0, 1, 0, 1, 0, 0, 0, 0, 0);
        buildCell(1, 0, 0, 0, 1, 0, 0, 0, 0, 0);
        buildCell(2, 0, 0, 0, 1, 0, 0, 0, 0, 0);
        buildCell(3, 0, 0, 1, 1, 1, 0, 17, 15, 4);
        buildCell(0, 1, 1, 0, 10, 0, 0, 0, 0, 0);
        buildCell(1, 1, 0, 1, 1, 0, 0, 17, 15, 3);
        buildCell(2, 1, 1, 0, 0, 0, 0, 0, 0, 0);
        buildCell(3, 1, 0, 1, 0, 1, 0, 16, 0, 2);
        buildCell(0, 2, 1, 0, 0, 1, 0, 16, 0, 3);
        buildCell(1, 2, 0, 1, 0, 1, 0, 17, 20, 4);
        buildCell(2, 2, 1, 0, 0, 0, 0, 0, 0, 0);
        buildCell(3, 2, 0, 1, 0, 1, 0, 16, 0, 1);
        buildCell(0, 3, 1, 0, 0, 1, 0, 0, 0, 0);
        buildCell(1, 3, 0, 0, 0, 1, 0, 0, 0, 0);
        buildCell(2, 3, 0, 0, 0, 1, 0, 0, 0, 0);
        buildCell(3, 3, 0, 1, 0, 1, 0, 16, 0, 3);

        sectorLinks[2][1][0] = 131;
        sectorLinks[2][0][0] = 130;
        sectorLinks[0][0][0] = 101;
        sectorLinks[0][0][1] = 111;
        sectorLinks[0][0][2] = 102;
        sectorLinks[0][1][0] = 112;

        spawnUnit(36, 5, 19);
        spawnUnit(36, 15, 11);
        spawnUnit(35, 15, 11);
        spawnUnit(36, 23, 11);
        spawnUnit(37, 27, 11);
        spawnUnit(37, 35, 11);
        spawnUnit(37, 36, 11);
        spawnUnit(37, 37, 11);
        spawnUnit(6, 35, 1);

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 9000;
        maxEnergy = 9000;
        money = 100;
        maxMoney = 9999;
        moneyGoal = 350;
        messageTimer = 0;
        enemyDelay = 9 - alienLevel * 2;
    }

    if (level == 3) {
        mapWidth = 29;
        mapHeight = 29;

        buildCell(0, 0, 1, 0, 1, 0, 0, 1, 5, 0);
        buildCell(1, 0, 0, 0, 1, 0, 0, 0, 0, 0);
        buildCell(2, 0, 0, 1, 1, 0, 0, 17, 25, 10);
        buildCell(0, 1, 1, 0, 0, 0, 0, 0, 0, 0);
        buildCell(1, 1, 1, 1, 1, 1, 0, 2, 0, 64);
        buildCell(2, 1, 0, 1, 0, 0, 0, 0, 0, 0);
        buildCell(0, 2, 1, 0, 0, 1, 0, 1, 10, 0);
        buildCell(1, 2, 0, 0, 0, 1, 0, 0, 0, 0);
        buildCell(2, 2, 0, 1, 0, 1, 0, 1, 5, 0);

        activeSectors[1][1] = 1;
        activeSectors[0][1] = 1;
        activeSectors[0][1] = 1;
        activeSectors[0][0] = 1;
        activeSectors[2][2] = 1;
        activeSectors[2][2] = 1;

        sectorLinks[1][1][0] = 110;
        sectorLinks[1][1][1] = 121;
        sectorLinks[1][0][0] = 120;
        sectorLinks[2][1][1] = 120;

        spawnUnit(5, 25, 9);
        spawnUnit(7, 25, 1);
        spawnUnit(5, 24, 1);
        spawnUnit(6, 24, 1);
        spawnUnit(13, 17, 13);
        spawnUnit(14, 17, 13);
        spawnUnit(15, 17, 13);
        spawnUnit(16, 17, 13);

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 7000;
        maxEnergy = 7000;
        money = 150;
        maxMoney = 9999;
        moneyGoal = 400;
        // Here alienLevel 3 brings the delay down to 0.
        enemyDelay = 3 - alienLevel;
        messageTimer = 0;
        bonusCode = 610;
    }

    if (level == 4) {
        mapWidth = 29;
        mapHeight = 39;

        buildCell(0, 0, 1, 0, 1, 0, 0, 18, 0, 66);
        buildCell(1, 0, 0, 0, 1, 0, 0, 18, 0, 66);
        buildCell(2, 0, 0, 1, 1, 0, 0, 18, 0, 66);
        buildCell(0, 1, 1, 0, 14, 0, 0, 18, 0, 66);
        buildCell(1, 1, 0, 0, 14, 0, 0, 18, 0, 66);
        buildCell(2, 1, 0, 1, 14, 0, 0, 16, 0, 66);
        buildCell(0, 2, 1, 0, 1, 0, 0, 0, 0, 0);
        buildCell(1, 2, 0, 0, 1, 0, 0, 0, 0, 0);
        buildCell(2, 2, 0, 1, 1, 0, 0, 0, 0, 0);
        buildCell(0, 3, 1, 0, 0, 1, 0, 1, 20, 0);
        buildCell(1, 3, 1, 1, 0, 1, 0, 1, 25, 0);
        buildCell(2, 3, 0, 1, 0, 1, 0, 1, 20, 0);

        activeSectors[0][0] = 1;
        activeSectors[0][1] = 1;
        activeSectors[0][2] = 1;
        activeSectors[0][3] = 1;
        activeSectors[1][2] = 1;
        activeSectors[1][3] = 1;
        activeSectors[2][2] = 1;
        activeSectors[2][3] = 1;

        sectorLinks[1][2][0] = 110;
        sectorLinks[1][2][1] = 111;
        sectorLinks[1][2][2] = 120;
        sectorLinks[1][2][3] = 121;

        spawnUnit(2, 35, 1);
        spawnUnit(4, 35, 1);
        spawnUnit(6, 35, 1);
        spawnUnit(3, 36, 3);
        spawnUnit(5, 36, 3);
        spawnUnit(4, 36, 9);
        spawnUnit(6, 36, 9);

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 6000;
        maxEnergy = 6000;
        money = 200;
        maxMoney = 9999;
        moneyGoal = 400;
        messageTimer = 0;
        enemyDelay = 5 - alienLevel;
    }

    if (level == 5) {
        mapWidth = 49;
        mapHeight = 49;

        buildCell(0, 0, 1, 0, 1, 0, 0, 19, 20, 1);
        buildCell(1, 0, 0, 1, 1, 0, 0, 0, 0, 0);
        buildCell(2, 0, 1, 1, 1, 0, 0, 0, 0, 0);
        buildCell(3, 0, 1, 0, 1, 10, 0, 0, 0, 0);
        buildCell(4, 0, 0, 1, 1, 10, 0, 1, 15, 0);
        buildCell(0, 1, 1, 0, 1, 0, 0, 16, 0, 3);
        buildCell(1, 1, 0, 0, 1, 0, 0, 0, 0, 1);
        buildCell(2, 1, 0, 0, 0, 0, 0, 0, 0, 0);
        buildCell(3, 1, 0, 0, 1, 0, 0, 0, 0, 1);
        buildCell(4, 1, 0, 1, 1, 0, 0, 16, 0, 3);
        buildCell(0, 2, 1, 0, 0, 0, 0, 16, 0, 4);
        buildCell(1, 2, 0, 0, 0, 0, 0, 16, 0, 1);
        buildCell(2, 2, 0, 0, 0, 0, 0, 1, 30, 0);
        buildCell(3, 2, 0, 0, 0, 0, 0, 16, 0, 1);
        buildCell(4, 2, 0, 1, 0, 0, 0, 18, 0, 1);
        buildCell(0, 3, 1, 0, 1, 1, 0, 0, 0, 0);
        buildCell(1, 3, 0, 0, 1, 1, 0, 16, 0, 66);
        buildCell(2, 3, 1, 1, 0, 0, 0, 0, 0, 0);
        buildCell(3, 3, 0, 0, 1, 1, 0, 16, 0, 66);
        buildCell(4, 3, 0, 1, 1, 1, 0, 0, 0, 0);
        buildCell(0, 4, 1, 0, 1, 1, 0, 0, 0, 0);
        buildCell(1, 4, 0, 0, 1, 1, 0, 0, 0, 0);
        buildCell(2, 4, 0, 0, 0, 1, 0, 1, 15, 0);
        buildCell(3, 4, 1, 0, 1, 1, 0, 0, 0, 0);
        buildCell(4, 4, 0, 1, 1, 1, 0, 17, 10, 3);

        spawnUnit(5, 45, 9);

        sectorLinks[2][3][0] = 112;
        sectorLinks[2][3][1] = 132;
        sectorLinks[2][2][0] = 102;
        sectorLinks[2][2][1] = 142;
        sectorLinks[2][2][2] = 101;
        sectorLinks[2][2][3] = 111;
        sectorLinks[2][2][4] = 131;
        sectorLinks[2][2][5] = 141;
        sectorLinks[2][2][6] = 113;
        sectorLinks[2][2][7] = 133;

        activeSectors[0][0] = 1;
        activeSectors[4][0] = 1;

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 10000;
        maxEnergy = 10000;
        money = 200;
        maxMoney = 9999;
        moneyGoal = 700;
        messageTimer = 0;
        enemyDelay = 10 - alienLevel * 3;
        bonusCode = 100;
    }

    if (level == 6) {
        mapWidth = 49;
        mapHeight = 39;

        buildCell(0, 0, 1, 1, 1, 1, 0, 17, 20, 4);
        buildCell(1, 0, 0, 0, 1, 1, 0, 0, 0, 0);
        buildCell(2, 0, 0, 1, 1, 1, 0, 0, 0, 0);
        buildCell(3, 0, 0, 0, 1, 1, 0, 0, 0, 0);
        buildCell(4, 0, 0, 1, 1, 1, 0, 0, 0, 0);
        buildCell(0, 1, 1, 0, 0, 1, 0, 0, 0, 0);
        buildCell(1, 1, 0, 1, 0, 1, 0, 0, 0, 0);
        buildCell(2, 1, 0, 0, 0, 0, 0, 16, 0, 4);
        buildCell(3, 1, 0, 0, 0, 0, 0, 0, 0, 0);
        buildCell(4, 1, 0, 1, 0, 0, 0, 16, 0, 4);
        buildCell(0, 2, 1, 0, 0, 0, 0, 0, 0, 0);
        buildCell(1, 2, 1, 1, 0, 0, 0, 16, 0, 2);
        buildCell(2, 2, 0, 0, 0, 0, 0, 0, 0, 0);
        buildCell(3, 2, 0, 0, 10, 0, 0, 1, 40, 0);
        buildCell(4, 2, 0, 1, 0, 0, 0, 2, 0, 0);
        buildCell(0, 3, 1, 0, 0, 1, 0, 0, 0, 0);
        buildCell(1, 3, 1, 1, 0, 1, 0, 16, 0, 2);
        buildCell(2, 3, 0, 0, 0, 1, 0, 16, 0, 4);
        buildCell(3, 3, 0, 0, 0, 1, 0, 2, 0, 0);
        buildCell(4, 3, 0, 1, 0, 1, 0, 16, 0, 4);

        spawnUnit(5, 35, 10);
        spawnUnit(13, 15, 14);
        spawnUnit(14, 15, 14);
        spawnUnit(15, 36, 14);
        spawnUnit(16, 36, 14);
        spawnUnit(27, 5, 13);
        spawnUnit(47, 6, 13);
        spawnUnit(26, 5, 13);
        spawnUnit(46, 6, 13);

        sectorLinks[1][3][0] = 112;
        sectorLinks[3][1][0] = 121;
        sectorLinks[3][1][1] = 141;
        sectorLinks[3][2][0] = 121;
        sectorLinks[3][2][1] = 141;
        sectorLinks[3][2][2] = 123;
        sectorLinks[3][2][3] = 143;
        sectorLinks[3][2][4] = 122;
        sectorLinks[3][2][5] = 133;
        sectorLinks[3][2][6] = 142;
        sectorLinks[2][2][0] = 121;
        sectorLinks[2][2][1] = 123;

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 10000;
        maxEnergy = 10000;
        money = 50;
        maxMoney = 9999;
        moneyGoal = 400;
        enemyDelay = 15 - alienLevel * 3;
        messageTimer = 0;
        bonusCode = 100;
    }

    if (level == 7) {
        mapWidth = 39;
        mapHeight = 39;

        buildCell(0, 0, 1, 0, 1, 0, 0, 0, 0, 0);
        buildCell(1, 0, 0, 0, 1, 0, 0, 2, 0, 0);
        buildCell(2, 0, 0, 0, 1, 0, 0, 0, 0, 0);
        buildCell(3, 0, 1, 1, 1, 14, 0, 3, 15, 64);
        buildCell(0, 1, 1, 1, 14, 0, 0, 2, 0, 0);
        buildCell(1, 1, 1, 0, 0, 0, 0, 0, 0, 0);
        buildCell(2, 1, 1, 0, 0, 0, 0, 0, 0, 0);
        buildCell(3, 1, 0, 1, 0, 0, 0, 0, 0, 0);
        buildCell(0, 2, 1, 1, 0, 0, 0, 2, 0, 0);
        buildCell(1, 2, 1, 0, 0, 0, 0, 18, 0, 2);
        buildCell(2, 2, 0, 1, 1, 0, 0, 18, 0, 2);
        buildCell(3, 2, 0, 1, 0, 0, 0, 0, 0, 0);
        buildCell(0, 3, 1, 1, 0, 1, 0, 0, 0, 0);
        buildCell(1, 3, 1, 0, 0, 1, 0, 19, 20, 2);
        buildCell(2, 3, 0, 1, 0, 1, 0, 19, 15, 2);
        buildCell(3, 3, 0, 1, 0, 1, 0, 1, 0, 0);

        activeSectors[0][1] = 1;
        activeSectors[0][2] = 1;
        activeSectors[0][3] = 1;
        activeSectors[3][0] = 1;
        activeSectors[3][1] = 1;
        activeSectors[3][2] = 1;
        activeSectors[3][3] = 1;

        sectorLinks[1][1][0] = 112;
        sectorLinks[1][1][1] = 113;
        sectorLinks[1][1][2] = 122;
        sectorLinks[1][1][3] = 123;

        spawnUnit(6, 36, 9);
        spawnUnit(3, 35, 1);
        spawnUnit(4, 35, 1);
        spawnUnit(5, 35, 1);
        spawnUnit(6, 35, 1);
        spawnUnit(3, 36, 2);
        spawnUnit(4, 36, 2);
        spawnUnit(5, 36, 2);
        spawnUnit(34, 35, 1);
        spawnUnit(35, 35, 1);
        spawnUnit(34, 36, 3);
        spawnUnit(35, 36, 3);

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 8000;
        maxEnergy = 8000;
        money = 50;
        maxMoney = 9999;
        moneyGoal = 400;
        enemyDelay = 15 - alienLevel * 3;
        messageTimer = 0;
        bonusCode = 99;
    }

    if (level == 8) {
        mapWidth = 39;
        mapHeight = 39;

        buildCell(0, 0, 1, 0, 1, 10, 0, 2, 0, 0);
        buildCell(1, 0, 0, 0, 1, 10, 0, 3, 35, 0);
        buildCell(2, 0, 0, 4, 1, 10, 0, 2, 0, 0);
        buildCell(3, 0, 0, 1, 1, 0, 0, 0, 0, 0);
        buildCell(0, 1, 1, 0, 0, 0, 0, 2, 0, 64);
        buildCell(1, 1, 0, 0, 0, 0, 0, 0, 0, 0);
        buildCell(2, 1, 0, 0, 0, 0, 0, 0, 0, 0);
        buildCell(3, 1, 0, 1, 0, 0, 0, 0, 0, 0);
        buildCell(0, 2, 1, 0, 1, 4, 0, 0, 0, 0);
        buildCell(1, 2, 1, 0, 10, 1, 0, 2, 0, 64);
        buildCell(2, 2, 1, 0, 1, 0, 0, 2, 0, 0);
        buildCell(3, 2, 0, 1, 0, 0, 0, 0, 0, 0);
        buildCell(0, 3, 1, 0, 0, 1, 0, 1, 15, 0);
        buildCell(1, 3, 0, 14, 0, 1, 0, 0, 0, 0);
        buildCell(2, 3, 0, 0, 0, 1, 0, 2, 0, 0);
        buildCell(3, 3, 0, 1, 0, 1, 0, 1, 25, 0);

        activeSectors[0][2] = 1;
        activeSectors[1][2] = 1;
        activeSectors[2][2] = 1;
        activeSectors[3][2] = 1;
        activeSectors[0][3] = 1;
        activeSectors[1][3] = 1;
        activeSectors[2][3] = 1;
        activeSectors[3][3] = 1;

        sectorLinks[3][3][0] = 100;
        sectorLinks[3][3][1] = 110;
        sectorLinks[3][3][2] = 120;
        sectorLinks[3][3][3] = 130;
        sectorLinks[3][3][4] = 101;
        sectorLinks[3][3][5] = 111;
        sectorLinks[3][3][6] = 121;
        sectorLinks[3][3][7] = 131;

        spawnUnit(5, 35, 9);
        spawnUnit(6, 35, 1);
        spawnUnit(6, 36, 1);
        spawnUnit(5, 25, 12);
        spawnUnit(6, 25, 12);
        spawnUnit(3, 25, 12);
        spawnUnit(4, 25, 12);
        spawnUnit(7, 25, 12);

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 12000;
        maxEnergy = 12000;
        money = 250;
        maxMoney = 9999;
        moneyGoal = 700;
        enemyDelay = 8 - alienLevel * 2;
        messageTimer = 0;
    }

    if (level == 9) {
        mapWidth = 49;
        mapHeight = 49;

        buildCell(0, 0, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(1, 0, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(2, 0, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(3, 0, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(4, 0, 1, 1, 1, 1, 0, 16, 0, 65);
        buildCell(0, 1, 1, 1, 1, 1, 0, 16, 0, 2);
        buildCell(1, 1, 1, 1, 1, 1, 0, 16, 0, 4);
        buildCell(2, 1, 1, 1, 1, 1, 0, 16, 0, 1);
        buildCell(3, 1, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(4, 1, 1, 1, 1, 1, 0, 17, 15, 2);
        buildCell(0, 2, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(1, 2, 1, 1, 1, 1, 0, 17, 20, 4);
        buildCell(2, 2, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(3, 2, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(4, 2, 1, 1, 1, 1, 0, 16, 0, 2);
        buildCell(0, 3, 1, 1, 1, 1, 0, 16, 0, 3);
        buildCell(1, 3, 1, 1, 1, 1, 0, 16, 0, 3);
        buildCell(2, 3, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(3, 3, 1, 1, 1, 1, 0, 16, 0, 2);
        buildCell(4, 3, 1, 1, 1, 1, 0, 17, 15, 2);
        buildCell(0, 4, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(1, 4, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(2, 4, 1, 1, 1, 1, 0, 0, 0, 0);
        buildCell(3, 4, 1, 1, 1, 1, 0, 16, 0, 2);
        buildCell(4, 4, 1, 1, 1, 1, 0, 19, 20, 64);

        spawnUnit(5, 45, 10);
        spawnUnit(27, 35, 11);
        spawnUnit(27, 36, 11);
        spawnUnit(5, 7, 14);
        spawnUnit(6, 7, 14);
        spawnUnit(5, 23, 14);
        spawnUnit(5, 24, 14);
        spawnUnit(5, 25, 13);

        activeSectors[0][0] = 1;
        activeSectors[1][0] = 1;
        activeSectors[2][0] = 1;
        activeSectors[3][0] = 1;
        activeSectors[4][0] = 1;
        activeSectors[0][1] = 1;
        activeSectors[3][1] = 1;
        activeSectors[4][1] = 1;
        activeSectors[0][2] = 1;
        activeSectors[1][2] = 1;
        activeSectors[2][2] = 1;
        activeSectors[3][2] = 1;
        activeSectors[4][2] = 1;
        activeSectors[0][3] = 1;
        activeSectors[2][3] = 1;
        activeSectors[3][3] = 1;
        activeSectors[4][3] = 1;
        activeSectors[0][4] = 1;
        activeSectors[1][4] = 1;
        activeSectors[2][4] = 1;
        activeSectors[3][4] = 1;
        activeSectors[4][4] = 1;

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 9000;
        maxEnergy = 9000;
        money = 100;
        maxMoney = 9999;
        moneyGoal = 400;
        enemyDelay = 13 - alienLevel * 3;
        messageTimer = 0;
        bonusCode = 1110;
    }

    if (level == 10) {
        mapWidth = 49;
        mapHeight = 49;

        buildCell(0, 0, 1, 0, 1, 1, 0, 3, 0, 64);
        buildCell(1, 0, 4, 0, 1, 1, 0, 3, 15, 64);
        buildCell(2, 0, 4, 0, 1, 1, 0, 3, 15, 64);
        buildCell(3, 0, 4, 0, 1, 1, 0, 3, 15, 0);
        buildCell(4, 0, 4, 1, 1, 0, 0, 3, 0, 0);
        buildCell(0, 1, 1, 0, 0, 0, 0, 0, 0, 0);
        buildCell(1, 1, 0, 0, 0, 0, 0, 0, 0, 0);
        buildCell(2, 1, 0, 0, 0, 0, 0, 0, 0, 0);
        buildCell(3, 1, 0, 1, 0, 0, 0, 0, 0, 0);
        buildCell(4, 1, 0, 1, 0, 1, 0, 2, 0, 0);
        buildCell(0, 2, 1, 0, 0, 0, 0, 0, 0, 0);
        buildCell(1, 2, 10, 0, 10, 0, 0, 3, 20, 0);
        buildCell(2, 2, 0, 10, 10, 0, 0, 3, 20, 0);
        buildCell(3, 2, 0, 1, 0, 0, 0, 0, 0, 0);
        buildCell(4, 2, 0, 1, 0, 0, 0, 2, 0, 0);
        buildCell(0, 3, 1, 0, 0, 0, 0, 0, 0, 0);
        buildCell(1, 3, 10, 0, 0, 10, 0, 3, 20, 0);
        buildCell(2, 3, 0, 10, 0, 10, 0, 3, 20, 0);
        buildCell(3, 3, 0, 1, 0, 0, 0, 0, 0, 0);
        buildCell(4, 3, 0, 1, 0, 0, 0, 0, 0, 0);
        buildCell(0, 4, 1, 0, 0, 1, 0, 0, 0, 0);
        buildCell(1, 4, 0, 0, 0, 1, 0, 0, 0, 0);
        buildCell(2, 4, 0, 0, 0, 1, 0, 0, 0, 0);
        buildCell(3, 4, 0, 0, 0, 1, 0, 0, 0, 0);
        buildCell(4, 4, 0, 1, 0, 1, 0, 0, 0, 0);

        activeSectors[0][0] = 1;
        activeSectors[1][0] = 1;
        activeSectors[2][0] = 1;
        activeSectors[3][0] = 1;
        activeSectors[4][0] = 1;
        activeSectors[0][1] = 1;
        activeSectors[1][1] = 1;
        activeSectors[2][1] = 1;
        activeSectors[3][1] = 1;
        activeSectors[4][1] = 1;
        activeSectors[0][2] = 1;
        activeSectors[1][2] = 1;
        activeSectors[2][2] = 1;
        activeSectors[3][2] = 1;
        activeSectors[4][2] = 1;
        activeSectors[0][3] = 1;
        activeSectors[1][3] = 1;
        activeSectors[2][3] = 1;
        activeSectors[3][3] = 1;
        activeSectors[4][3] = 1;
        activeSectors[0][4] = 1;
        activeSectors[1][4] = 1;
        activeSectors[2][4] = 1;
        activeSectors[3][4] = 1;
        activeSectors[4][4] = 1;

        spawnUnit(5, 45, 9);
        spawnUnit(7, 45, 1);
        spawnUnit(7, 46, 1);
        spawnUnit(8, 45, 2);
        spawnUnit(8, 46, 3);
        spawnUnit(42, 16, 12);
        spawnUnit(43, 16, 13);
        spawnUnit(44, 16, 13);
        spawnUnit(45, 16, 12);

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 15000;
        maxEnergy = 15000;
        money = 400;
        maxMoney = 9999;
        moneyGoal = 1200;
        enemyDelay = 10 - alienLevel * 3;
        messageTimer = 0;
    }

    // The extra unit is added only when upgradesBought[1] is 1, at column 4, five rows above the map
    // bottom.
    if (upgradesBought[1] == 1) {
        spawnUnit(4, mapHeight - 5, 1);
    }
    startMoney = money;
    actionPhase = 0;

    // The hint scan below reads tiles, buildingMap and unitMap as they stand after this call and the
    // spawns above.
    generateTerrain();

    messageIndex = 0;
    messageCount = 0;

    // hintShown[0] picks the opening message: 1000 on the first load, 1009 on every later one.
    if (hintShown[0] == 0) {
        hintShown[0] = 1;
        messageCodes[0] = 1000;
    } else {
        messageCodes[0] = 1009;
    }
    messageArgs[0] = 0;
    messageCount++;

    // for each feature kind, find the 10x10 block holding the most of it and queue a hint message pointing there
    for (byte kind = 0; kind <= 3; kind++) {
        byte best = 0;
        // Blocks are 10x10. For the widths used (29, 39, 49), mapWidth / 10 reaches index mapWidth
        // itself: 39 / 10 = 3 scans indices 0 to 39, which stays inside the 50x50 grids.
        for (int blockX = 0; blockX <= mapWidth / 10; blockX++) {
            for (int blockY = 0; blockY <= mapHeight / 10; blockY++) {
                byte count = 0;
                for (int dy = 0; dy < 10; dy++) {
                    for (int dx = 0; dx < 10; dx++) {
                        // Tile values 10 to 13 weigh 1 to 4 (value minus 9), so this kind ranks
                        // blocks by total weight, not by cell count.
                        if (kind == 0 && tiles[blockX * 10 + dy][blockY * 10 + dx] >= 10
                                && tiles[blockX * 10 + dy][blockY * 10 + dx] <= 13) {
                            count += (byte) (tiles[blockX * 10 + dy][blockY * 10 + dx] - 9);
                        }

                        if (kind == 1 && buildingMap[blockX * 10 + dy][blockY * 10 + dx] >= 106
                                && buildingMap[blockX * 10 + dy][blockY * 10 + dx] <= 107) {
                            count++;
                        }

                        if (kind == 2 && buildingMap[blockX * 10 + dy][blockY * 10 + dx] >= 101
                                && buildingMap[blockX * 10 + dy][blockY * 10 + dx] <= 104) {
                            count++;
                        }

                        // Only unitMap values 1 to 20 are used to index units; any other
                        // value is skipped before that lookup.
                        if (kind == 3 && unitMap[blockX * 10 + dy][blockY * 10 + dx] >= 1 && unitMap[blockX * 10 + dy][blockY * 10 + dx] <= 20
                                && units[unitMap[blockX * 10 + dy][blockY * 10 + dx]][14] == 1) {
                            count++;
                        }
                    }
                }

                if (count > best) {
                    best = count;
                    // Positions are packed as 100 + x + y * 50, the same form as the scroll
                    // position below. Block (2,1) gives 100 + 20 + 500 = 620, which is tile x 20,
                    // y 10. Only a strictly larger count replaces the best, so on a tie the first
                    // block in scan order (blockX outer, blockY inner) keeps the hint.
                    messageArgs[messageCount] = blockX * 10 + blockY * 500 + 100;
                }
            }
        }

        // A kind found in no block adds no message and leaves its argument slot unwritten.
        if (best > 0) {
            if (kind == 0) {
                messageCodes[messageCount] = 1010;
            }
            // For kinds 1 and 2, a best count of 1 to 4 and a best count of 5 or more select
            // different message codes.
            if (kind == 1 && best < 5) {
                messageCodes[messageCount] = 1011;
            }
            if (kind == 1 && best > 4) {
                messageCodes[messageCount] = 1012;
            }
            if (kind == 2 && best < 5) {
                messageCodes[messageCount] = 1013;
            }
            if (kind == 2 && best > 4) {
                messageCodes[messageCount] = 1014;
            }
            if (kind == 3) {
                messageCodes[messageCount] = 1015;
            }
            messageCount++;
        }
    }

    // bonusCode stays 0 unless the level sets it. 99 is a separate case with a fixed argument, and
    // values of 100 or more are passed through as the position argument.
    if (bonusCode > 99) {
        messageCodes[messageCount] = 1016;
        messageArgs[messageCount] = bonusCode;
        messageCount++;
    }

    if (bonusCode == 99) {
        messageCodes[messageCount] = 1017;
        messageArgs[messageCount] = 1630;
        messageCount++;
    }

    // Written at index messageCount without incrementing it. At most 1 opening, 4 hint and 1 bonus
    // entries come before it, so the message arrays need at least 7 entries.
    messageCodes[messageCount] = 1050;
    messageArgs[messageCount] = 100 + scrollX + scrollY * 50;

    // The loop starts at 1 so the opening message's argument of 0 is left alone. It runs to
    // messageCount inclusive so the closing 1050 entry, which is not counted, is shifted too. The
    // shift centres a target on views narrower or shorter than 10 tiles.
    for (byte kind = 1; kind <= messageCount; kind++) {
        if (viewRows < 10) {
            // Integer halving: with viewRows 7, (10 - 7) / 2 = 1, so the target moves one row down
            // (+50); with viewRows 9 the shift is 0.
            messageArgs[kind] += (10 - viewRows) / 2 * 50;
        }
        if (viewCols < 10) {
            messageArgs[kind] += (10 - viewCols) / 2;
        }
    }

    // The first queued message is shown, and gameState is set only after the whole queue is built.
    setMessage(messageCodes[0]);
    gameState = 6;
}

    /**
     * Fills one 10x10 block of tiles at rows th*10 and columns tk*10; th=2, tk=1 covers
     * tiles[20..29][10..19]. Bit 1 of each side draws a two-tile wall, bits 2, 4 and 8 put an
     * enemy in that wall.
     */
    private void buildCell(int th, int tk, int up, int down, int left, int right, int pic, int extras, int drop, int eq)
    {
        //Defend against cracking
        if (MiningCanvas.buildGuard != GuardTable.keys[6]) return;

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
            // For example drop 2 at alienLevel 1 gives 9 increments to place.
            int targettrash = drop * 3 + alienLevel * 3;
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
            placeEnemyBase(randomInt(4) + 3 + ax, randomInt(4) + 3 + ay, 1 + (eq & 192));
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
                    if ((eq & 192) == 64) placeEnemyBase(tx, ty, 2);
                    if ((eq & 192) == 128) placeEnemyBase(tx, ty, 1 + randomInt(2));
                    // With both top bits set, nothing is placed but the pick still counts.
                    if ((eq & 192) == 0) placeEnemyBase(tx, ty, 1);
                }
                else i--;
            }
        }
    }

    /**
     * Packs the game into recordBytes: [0] alienLevel, [1..2] money, [3..4] totalScore, [5..13]
     * upgradesBought[0..8], [14..23] missionStates[0..9].
     */
    public void saveGame()
    {
        //Defend against cracking
        if (MiningCanvas.guardKeyA != GuardTable.keys[5]) return;

        try
        {
            int i;
            recordStore = RecordStore.openRecordStore("mininggame", true);
            recordBytes[0] = (byte) alienLevel;
            // Base-128 pair, e.g. 1000 is stored as 7 and 104; only values 0 to 16383 come back
            // unchanged.
            recordBytes[1] = (byte) (credits / 128);
            recordBytes[2] = (byte) (credits - (128 * recordBytes[1]));
            recordBytes[3] = (byte) (totalScore / 128);
            recordBytes[4] = (byte) (totalScore - (128 * recordBytes[3]));

            for (i = 1; i <= 9; i++)
                recordBytes[4 + i] = upgradesBought[i - 1];
            for (i = 1; i <= 10; i++)
                recordBytes[13 + i] = missionStates[i - 1];
            try
            {
                // setRecord fails while record 1 does not exist; the first addRecord on an empty
                // store then gets ID 1.
                recordStore.setRecord(1, recordBytes, 0, 24);
            } catch (RecordStoreException ex)
            {
                recordStore.addRecord(recordBytes, 0, 24);
            } finally
            {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException ex)
        {
            /* Do Nothing */
        }
    }


    /**
     * Reuses recordBytes as its buffer, overwriting its first six bytes.
     */
    public void saveScore()
    {
        //Defend against cracking
        if (MiningCanvas.integrityCode0 != GuardTable.keys[0]) return;

        try
        {
            recordBytes[0] = (byte) (highScores[0] / 128);
            recordBytes[1] = (byte) (highScores[0] - (128 * recordBytes[0]));
            recordBytes[2] = (byte) (highScores[1] / 128);
            recordBytes[3] = (byte) (highScores[1] - (128 * recordBytes[2]));
            recordBytes[4] = (byte) (highScores[2] / 128);
            recordBytes[5] = (byte) (highScores[2] - (128 * recordBytes[4]));

            recordStore = RecordStore.openRecordStore("miningscore", true);
            try
            {
                recordStore.setRecord(1, recordBytes, 0, 6);
            } catch (RecordStoreException ex)
            {
                recordStore.addRecord(recordBytes, 0, 6);
            } finally
            {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException ex)
        {
            // A failed save leaves 99 in the second score.
            highScores[1] = 99;
        }
    }

    private void loadScore()
    {
        //Defend against cracking
        if (MiningCanvas.guardValue != GuardTable.keys[2]) return;

        byte[] buffer = new byte[25];
        try
        {
            recordStore = RecordStore.openRecordStore("miningscore", true);
            // A missing record throws, so only highScores[0] is reset and the other two keep their
            // values. The store is closed either way.
            try
            {
                recordStore.getRecord(1, buffer, 0);
            } finally
            {
                recordStore.closeRecordStore();
            }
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
        if (MiningCanvas.guardKeyC != GuardTable.keys[7]) return;

        //pause game when minimized
        if (gameState == 2)
        {
            // loopRunning is cleared so that the game is not resumed as it stood.
            paused = true;
            loopRunning = false;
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
        if (MiningCanvas.drawGuard != GuardTable.keys[1]) return;

        //keep the game paused when shown again
        if (gameState == 2)
        {
            paused = true;
            loopRunning = false;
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
        if (MiningCanvas.drawGuard != GuardTable.keys[1]) return;

        // draw image
        if (image != null)
        {
            switch (anchor)
            {
                case 0:
                case Graphics.TOP | Graphics.LEFT:   //upperleft, left top
                    g.setClip(dest_x, dest_y, src_w, src_h);
                    g.drawImage(image, dest_x - src_x, dest_y - src_y, anchor);
                    break;
                case Graphics.HCENTER | Graphics.VCENTER:
                    g.setClip(dest_x - src_w / 2, dest_y - src_h / 2, src_w, src_h);
                    g.drawImage(image, dest_x - src_x - src_w / 2, dest_y - src_y - src_h / 2, 0);
                    break;
            }
        }
        // The clip is reset to the full screen even when nothing is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private InputStream dataStream;
    public static Player music;

    // each method only runs when its key matches the shared guard table
    public static int guardKey0 = 57472;
    public static int guardKey1 = 23163;
    public static int guardKey2 = 14681;
    public static int guardKey3 = 59613;
    public static int guardKey4 = 1337;
    public static int guardKey5 = 39041;
    public static int guardKey6 = 41641;
    public static int guardKey7 = 63842;
    public int frameCount = 0;
    private final Mining2MIDlet midlet;
    private final Display display;
    public boolean paused = false;
    private Random random;
    private volatile Thread gameThread;
    private RecordStore recordStore;
    private Image unitImage1;
    public Image bgImage;
    public Image overlayImage;
    private Image unitImage2;
    private Image unitImage3;
    private Image unitImage4;
    private Image enemyImage;
    private Image buildingsImageA;
    private Image buildingsImageB;
    private Image objectsImage;
    private Image [] [] pieceImages;
    private Image upgradeImage;
    private Image instructorImage;
    public Image logoImage;
    public Image iconImage;
    private int screenWidth;
    private int screenHeight;
    // Frames left in the flicker animation of the side image
    private int flickerFrames;
    private int [] messageCodes;
    private int [] messageArgs;
    public boolean rightSoftKeyHeld;
    private byte [] hintShown;
    private byte messageIndex;
    private byte messageCount;
    public int loadProgress = 0;
    private byte fittingChars;
    private int rowIndex;
    private int lineCount;
    private int lineIndex;
    public boolean dirty;
    private Image starsImage;
    private Image titleImage;
    private int cursorDx;
    private int cursorDy;
    private int cooldown;
    private int mode;
    private int difficulty;
    /**
     * Each row holds an anchor column, an anchor row and a value. Only the first constructionBarCount
     * rows are drawn.
     */
    private byte [] [] constructionBars;
    private int constructionBarCount;
    // unit index per map cell
    private byte [] [] unitMap;
    private byte [] [] tiles;
    // tile codes of buildings and enemy bases per map cell
    private byte [] [] buildingMap;
    // player buildings: [0] type, [1] x, [2] y, [3] health, [4] state, [5] timer, [6] extra
    private byte [] [] buildings;
    // enemy bases: [0] type, [1] x, [2] y, [3] health, [4] spawn countdown, [5] timer, [6] spawn chance
    private byte [] [] enemyBases;
    private byte [] [] alienMap;
    /**
     * Slots 1..49 are used and slot 0 is never drawn. Index 0 is the type (0 or less means empty),
     * 4 and 5 are the cell, 7 is the remaining move steps, 10 and 11 are the direction, 2 is the
     * moving flag, and 15 is the lift.
     */
    // units: [0] type, [1] health
    private byte [] [] units;
    private byte [] [] aliens;
    private byte [] [] effects;
    // [6] holds the price
    private byte [] [] unitStats;
    private byte [] [] alienStats;
    private byte [] upgradesBought;
    private int [] upgradePrices;
    // Particles: start x, start y, target x, target y, step, step count
    private short [] [] particles;
    private byte [] missionStates;
    private byte [] [] missionStats;
    private byte [] recordBytes;
    private int missionCol;
    private int missionPage;
    private int missionsPerPage;
    public int panel;
    private byte [] [] activeSectors;
    private int [] [] [] sectorLinks;
    public boolean gameInProgress;
    private byte gatheredCount;
    private byte [] gatheredUnits;
    /**
     * Values used in renderScreen: 1 and 9 menu, 2 play, 3 result, 4 and 5 mission selection, 6
     * scroller, 444 help and 555 about.
     */
    private int gameState;
    private int menuIndex;
    private int actionPhase;
    private int choice;
    private int selectedUnit;
    private int maxChoice;
    private int selectedBuilding;
    private String [] menuItems;
    private final LocalizedStrings textBank;
    private int cursorCol;
    private int cursorRow;
    private int mapWidth;
    private int mapHeight;
    private int scrollX;
    private int scrollY;
    private int offsetX;
    private int offsetY;
    private int lineHeight;
    private int cellHeight;
    private int cellWidth;
    private int viewCols;
    private int viewRows;
    private int menuItemCount;
    private int bonus;
    private int menuScroll;
    private int goldLimit;
    private int cursorPos;
    private int energy;
    private int maxEnergy;
    private int money;
    private int maxMoney;
    private int moneyGoal;
    private int credits;
		private int totalScore;
    private int[] highScores;
    private int level;
    private int messageTimer;
    private int maxLevel;
    private int depletionPulses;
    private int pulseInterval;
    private int moneyBefore;
    private int moneyAfter;
    private int idleCount;
    private int alienLevel;
    private int selectedIndex;
    public boolean musicOn;
    public boolean optionFlag;
    private boolean confirmOpen;
    private boolean smallScreen;
    private boolean compact;
    private int compactOffset;
    private int hudScroll;
    private int repairInterval;
    private int listRows;
    private int menuColumns;
    private int cellSize;
    private int bottomMargin;
    private int highlightRow;
    private int listScroll;
    private String measureText;
    private Font font;
    public boolean loopRunning = false;
   public boolean shouldUpdate;
   public Image iconSheet;
   public static int drawGuard = 23163;
   public static int dragKey = 1337;
   public static int guardKeyC = 63842;

    // Integrity keys, each compared against the matching GuardTable entry
    public static int integrityCode0 = 0xe080;
    public static int guardValue = 14681;
    public static int buildKey = 59613;
   public Image fontImage;
   public boolean finished;
  public boolean flag2;
  public boolean running;
  private int defaultRowSpacing;
  private int defaultTop;
  private int boxHeight;
  private int boxTop;
  private int boxMargin;
  private int rowSpacing;
  private String listLabel;
  /**
   * This must equal GuardTable.keys[4], or drawScreen draws nothing.
   */
  public static int tag = 1337;
    private Image buildingsImage;
    private int selectionTimer;
    private int startMoney;
    private int enemyDelay;
    private int buildingCount;
    // integrity keys compared against GuardTable
    public static int placementKey = 23163;
    public static int constructKey = 41641;
    public static int guardKeyA = 39041;
    public boolean Pause = false;
    public boolean InCycle;
    public Image Ibuffer;
    private Image ISpec;
    private Image ISheet;
    public static int check5 = 39041;
    public static int check6 = 41641;
    public static int check7 = 63842;
    public boolean active;
    public static int buildGuard = 41641;


}
