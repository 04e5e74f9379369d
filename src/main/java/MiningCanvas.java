import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class MiningCanvas
    extends FullCanvas
    implements Runnable
{

    public MiningCanvas(Mining2MIDlet parent, Display display)
    {
        loaded = true;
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
        cursorCol = 1;
        cursorPage = 0;
        columnUnit = 0;

        energy = 9000;
        maxEnergy = 9000;
        score = 200;
        maxScore = 9999;
        resourcesLeft = 400;

        credits = 0;
        elapsedTime = 0;
        level = 1;
        messageTimer = 0;
        maxLevel = 99;
        buildRange = 15;
        comboFlag = 20;
        cityLevel = 0;
        selectedIndex = 0;
        confirmOpen = false;
        busy = false;
        compact = false;
        compactOffset = 0;
        hudScroll = 0;
        maxPlayers = 4;
        midlet = parent;
        this.display = display;
        textBank = new LocalizedStrings();
        // Height is fixed at 319 rather than read from the canvas. So compact stays false, and
        // busy depends only on a width below 150.
        screenHeight = 319;
        screenWidth = super.getWidth();
        if(screenHeight < 255)
            font = Font.getFont(0, 0, 8);
        else
            font = Font.getFont(0, 0, 8);
        if(screenHeight < 160 || screenWidth < 150)
            busy = true;
        else
            busy = false;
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
        columnUnit = screenWidth / 34;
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
        cursorCol2 = 2;
        // The view starts at the bottom of the map: scrollY = 49 - 19 = 30, with the cursor two
        // rows above the lowest visible row.
        cursorRow = viewRows - 2;
        scrollX = 0;
        scrollY = mapHeight - viewRows;
        random = new Random();
        tiles = new byte[51][51];
        occupancy = new byte[51][51];
        unitData = new byte[51][17];
        hazards = new byte[51][51];
        actors = new byte[51][7];
        enemyData = new byte[51][7];
        doorMap = new byte[51][51];
        buildingData = new byte[51][17];
        effects = new byte[51][12];

        towerCosts = new byte[11][7];
        buildCostTable = new byte[11][7];
        eventFlags = new byte[26];
        moveGrid = new byte[5][5];
        attackTable = new int[5][5][10];
        levelDone = new byte[11];
        levelCosts = new int[11];
        cellBusy = new byte[15];
        itemTable = new byte[15][5];
        itemFlags = new byte[25];
        highScores = new int[4];
        healthBars = new byte[10][3];
        gridItems = new short[100][6];
        messageCodes = new int[20];
        messageArgs = new int[20];
        flags = new byte[10];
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
        menuScroll2 = 0;
        measureText = "";
        // levelDone is still freshly allocated here, all zeros, so only the base costs apply at
        // this point.
        initTables();
        loadScore();
    }

    public void start()
    {
        if(guardKey4 != GuardTable.keys[4])
            return;
        // The title image is loaded before the thread starts, so it is ready for the first frame.
        backgroundImage = loadImage("/titel.png");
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
        int unused = 0;
        int i = 0;
        int l1 = 0;
        int il1 = 0;
        String msg =  textBank.getText(id);
        // Clears every slot so lines from a longer earlier message do not linger.
        for(int line = 0; line < 60; line++)
            menuItems[line] = " ";

        int k1 = 3;
        // wrap the text into lines of at most fittingChars characters
        while(l1 < msg.length() - 1)
        {
            l1++;
            if(msg.charAt(l1) == ' ')
                il1 = l1 + 1;
            if(l1 - i > fittingChars || l1 == msg.length() - 1)
            {
                if(il1 == i)
                    il1 = l1;
                menuItems[k1] = msg.substring(i, il1);
                l1 = i = il1;
                k1++;
            }
        }

        rowIndex = 0;
        // This counts the three leading slots plus the wrapped lines.
        lineCount = k1;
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
        int l = 50;
        Thread thread = Thread.currentThread();
        try
        {
        do
        {
            // stop() clears gameThread, and the field is volatile, so the loop exits on its next
            // pass.
            if(thread != gameThread)
                break;
            if(loaded) {
                repaint();
        	long l1 = System.currentTimeMillis();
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
        		if(arrowSprite == null)
        			arrowSprite = loadImage("/unit01.png");
        		if(background == null)
        			background = loadImage("/unit02.png");
        		if(buffer == null)
        			buffer = loadImage("/unit03.png");
        		if(backImage == null)
        			backImage = loadImage("/unit04.png");
        		if(enemyImage == null)
        			enemyImage = loadImage("/enemy01.png");
        		if(buildingsImageA == null)
        			buildingsImageA = loadImage("/buildings0a.png");
        		if(buildingsImageB == null)
        			buildingsImageB = loadImage("/buildings0b.png");
        		if(effectImage == null)
        			effectImage = loadImage("/objects01.png");
        		if(frameImage2 == null)
        			frameImage2 = loadImage("/upgrade_all.png");
        		if(frameImage == null)
        			frameImage = loadImage("/instructor.png");
        		if(cardSprite == null)
        			cardSprite = loadImage("/sterne.png");
        		for(int y = 0; y < 4; y++)
        			for(int x = 0; x < 6; x++)
        				if(((y != 1) || (x != 1)) && ((y != 2) || (x != 2)))
        					if(pieceImages[x][y] == null)
        						pieceImages[x][y] = loadImage("/piece" + x + "" + y + ".png");
                        repaint();
        	}
                repaint();
            l1 = System.currentTimeMillis() - l1;
            // Frame pacing at 50 ms. If the work took 12 ms, the thread waits the remaining 38 ms;
            // if it ran over, it only yields.
            if(l1 < l)
            {
                // wait() needs the monitor of this. A notify on this object can end the wait
                // early.
                synchronized(this)
                {
                    wait(l - l1);
                }
            }
            else
            {
                Thread.yield();
            }
            repaint();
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
            if(scrollX + cursorCol2 + cursorDx > mapWidth)
                cursorDx = 0;
            if(scrollX + cursorCol2 + cursorDx < 0)
                cursorDx = 0;
            // The cursor moves inside the view until it reaches an edge. At the edge the map
            // scrolls instead, so the cursor stays on screen.
            if(cursorDx == 1)
                if(cursorCol2 < viewCols - 1)
                    cursorCol2++;
                else
                if(cursorCol2 == viewCols - 1)
                    scrollX++;
            if(cursorDx == -1)
                if(cursorCol2 > 0)
                    cursorCol2--;
                else
                if(cursorCol2 == 0)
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
        int unused = 0;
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
            int done = 1;
        }
        // The last digit is always written, so 0 yields "0".
        s += (char)(48 + i);
        return s;
    }



    private void initTables()
    {
        if(guardKey1 != GuardTable.keys[1])
            return;
        // Every base value is written on each call before the levelDone overrides, so rerunning
        // this rebuilds the tables from scratch rather than stacking changes.
        towerCosts[1][0] = 127;
        towerCosts[1][1] = 8;
        towerCosts[1][2] = 12;
        towerCosts[1][3] = 3;
        towerCosts[1][4] = 3;
        towerCosts[1][5] = 1;
        towerCosts[1][6] = 10;
        towerCosts[2][0] = 30;
        towerCosts[2][1] = 4;
        towerCosts[2][2] = 6;
        towerCosts[2][3] = 4;
        towerCosts[2][4] = 4;
        towerCosts[2][5] = 5;
        towerCosts[2][6] = 15;
        towerCosts[3][0] = 20;
        towerCosts[3][1] = 12;
        towerCosts[3][2] = 40;
        towerCosts[3][3] = 6;
        towerCosts[3][4] = 14;
        towerCosts[3][5] = 8;
        towerCosts[3][6] = 20;
        towerCosts[4][0] = 40;
        towerCosts[4][1] = 6;
        towerCosts[4][2] = 12;
        towerCosts[4][3] = 3;
        towerCosts[4][4] = 3;
        towerCosts[4][5] = 1;
        towerCosts[4][6] = 20;
        towerCosts[9][0] = 127;
        towerCosts[9][1] = 6;
        towerCosts[9][2] = 100;
        towerCosts[9][3] = 1;
        towerCosts[9][4] = 1;
        towerCosts[9][5] = 0;
        towerCosts[9][6] = 10;
        towerCosts[10][0] = 10;
        towerCosts[10][1] = 4;
        towerCosts[10][2] = 100;
        towerCosts[10][3] = 1;
        towerCosts[10][4] = 1;
        towerCosts[10][5] = 0;
        towerCosts[10][6] = 15;
        towerCosts[5][0] = 100;
        towerCosts[5][1] = 100;
        towerCosts[5][2] = 5;
        towerCosts[5][3] = 4;
        towerCosts[5][4] = 3;
        towerCosts[5][5] = 0;
        towerCosts[5][6] = 25;
        towerCosts[6][0] = 100;
        towerCosts[6][1] = 100;
        towerCosts[6][2] = 40;
        towerCosts[6][3] = 6;
        towerCosts[6][4] = 14;
        towerCosts[6][5] = 5;
        towerCosts[6][6] = 15;
        towerCosts[7][0] = 100;
        towerCosts[7][1] = 100;
        towerCosts[7][2] = 5;
        towerCosts[7][3] = 4;
        towerCosts[7][4] = 8;
        towerCosts[7][5] = 0;
        towerCosts[7][6] = 15;
        buildRange = 15;
        levelCosts[0] = 50;
        levelCosts[1] = 100;
        levelCosts[2] = 150;
        levelCosts[3] = 250;
        levelCosts[4] = 350;
        levelCosts[5] = 500;
        levelCosts[6] = 750;
        levelCosts[7] = 1000;
        levelCosts[8] = 1250;
        if(levelDone[0] == 1)
        {
            towerCosts[1][1] = 6;
            towerCosts[2][1] = 3;
            towerCosts[3][1] = 10;
            towerCosts[9][1] = 5;
            towerCosts[10][1] = 3;
        }
        if(levelDone[2] == 1)
        {
            towerCosts[1][4] = 4;
            towerCosts[4][4] = 4;
        }
        if(levelDone[3] == 1)
        {
            towerCosts[5][2] = 3;
            towerCosts[6][2] = 24;
            towerCosts[7][2] = 3;
        }
        if(levelDone[4] == 1)
            buildRange = 18;
        if(levelDone[5] == 1)
        {
            towerCosts[1][0] = 127;
            towerCosts[2][0] = 40;
            towerCosts[3][0] = 26;
            towerCosts[4][0] = 43;
            unitData[9][0] = 20;
            unitData[10][0] = 13;
        }
        if(levelDone[6] == 1)
        {
            towerCosts[3][2] = 26;
            towerCosts[6][2] = 26;
            // This must follow the levelDone[3] block. With both levels done, the value ends at 18
            // rather than 24 or 26.
            if(levelDone[3] == 1)
                towerCosts[6][2] = 18;
        }
        if(levelDone[7] == 1)
        {
            towerCosts[2][3] = 5;
            towerCosts[2][4] = 6;
            towerCosts[2][5] = 6;
        }
        if(levelDone[8] == 1)
        {
            // These increments run after the base values above have been reassigned, so repeated
            // calls do not accumulate. With levelDone[7], towerCosts[2][3] goes 4 to 5 to 6;
            // without it, it stays at 4.
            towerCosts[1][3]++;
            towerCosts[4][3]++;
            towerCosts[5][3]++;
            towerCosts[7][3]++;
            if(levelDone[7] == 1)
                towerCosts[2][3]++;
        }
        // The byte cast wraps above 127, so cityLevel must stay at most 8 for row 1 (40+80=120)
        // and at most 6 for row 2 (65+60=125).
        buildCostTable[1][0] = (byte)(40 + cityLevel * 10);
        buildCostTable[1][1] = 12;
        buildCostTable[1][2] = 10;
        buildCostTable[1][3] = 3;
        buildCostTable[1][4] = (byte)(2 + cityLevel);
        buildCostTable[1][5] = 1;
        buildCostTable[1][6] = 10;
        buildCostTable[2][0] = (byte)(65 + cityLevel * 10);
        buildCostTable[2][1] = 10;
        buildCostTable[2][2] = 10;
        buildCostTable[2][3] = 3;
        buildCostTable[2][4] = (byte)(3 + cityLevel);
        buildCostTable[2][5] = 1;
        buildCostTable[2][6] = 10;
        itemTable[0][0] = 1;
        itemTable[0][1] = 8;
        itemTable[0][2] = 13;
        itemTable[0][3] = 45;
        itemTable[1][0] = 2;
        itemTable[1][1] = 16;
        itemTable[1][2] = 25;
        itemTable[1][3] = 50;
        itemTable[2][0] = 1;
        itemTable[2][1] = 9;
        itemTable[2][2] = 16;
        itemTable[2][3] = 40;
        itemTable[3][0] = 2;
        itemTable[3][1] = 12;
        itemTable[3][2] = 65;
        itemTable[3][3] = 65;
        itemTable[4][0] = 3;
        itemTable[4][1] = 25;
        itemTable[4][2] = 39;
        itemTable[4][3] = 90;
        itemTable[5][0] = 3;
        itemTable[5][1] = 20;
        itemTable[5][2] = 45;
        itemTable[5][3] = 60;
        itemTable[6][0] = 2;
        itemTable[6][1] = 12;
        itemTable[6][2] = 50;
        itemTable[6][3] = 50;
        itemTable[7][0] = 2;
        itemTable[7][1] = 16;
        itemTable[7][2] = 60;
        itemTable[7][3] = 75;
        itemTable[8][0] = 3;
        itemTable[8][1] = 25;
        itemTable[8][2] = 36;
        itemTable[8][3] = 70;
        itemTable[9][0] = 3;
        itemTable[9][1] = 25;
        itemTable[9][2] = 80;
        itemTable[9][3] = 100;
    }

    /**
     * Returns the menu selection and scroll to the top.
     */
    public void reset()
    {
        if(guardKey1 != GuardTable.keys[1])
            return;
        choice = 0;
        menuScroll2 = 0;
        highlightRow = 0;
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
    private Image arrowSprite;
    public Image bgImage;
    public Image overlayImage;
    private Image background;
    private Image buffer;
    private Image backImage;
    private Image enemyImage;
    private Image buildingsImageA;
    private Image buildingsImageB;
    private Image effectImage;
    private Image [] [] pieceImages;
    private Image frameImage2;
    private Image frameImage;
    public Image logoImage;
    public Image iconImage;
    private int screenWidth;
    private int screenHeight;
    private int mapCellCount;
    private int [] messageCodes;
    private int [] messageArgs;
    public boolean initialized;
    private byte [] flags;
    private byte currentIndex;
    private byte messageCount;
    public int loadProgress = 0;
    private byte fittingChars;
    private int rowIndex;
    private int lineCount;
    private int lineIndex;
    public boolean dirty;
    private Image cardSprite;
    private Image backgroundImage;
    private int cursorDx;
    private int cursorDy;
    private int cooldown;
    private int mode;
    private int difficulty;
    private byte [] [] healthBars;
    private int healthBarCount;
    private byte [] [] occupancy;
    private byte [] [] tiles;
    private byte [] [] hazards;
    private byte [] [] actors;
    private byte [] [] enemyData;
    private byte [] [] doorMap;
    private byte [] [] unitData;
    private byte [] [] buildingData;
    private byte [] [] effects;
    private byte [] [] towerCosts;
    private byte [] [] buildCostTable;
    private byte [] levelDone;
    private int [] levelCosts;
    private short [] [] gridItems;
    private byte [] cellBusy;
    private byte [] [] itemTable;
    private byte [] itemFlags;
    private int cursorCol;
    private int cursorPage;
    private int columnUnit;
    public int panelWidth;
    private byte [] [] moveGrid;
    private int [] [] [] attackTable;
    public boolean altSkin;
    private byte defaultLevel;
    private byte [] eventFlags;
    private int gameState;
    private int menuIndex;
    private int actionPhase;
    private int choice;
    private int actionCount;
    private int maxValue;
    private int eventCount;
    private String [] menuItems;
    private final LocalizedStrings textBank;
    private int cursorCol2;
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
    private int score;
    private int maxScore;
    private int resourcesLeft;
    private int credits;
		private int elapsedTime;
    private int[] highScores;
    private int level;
    private int messageTimer;
    private int maxLevel;
    private int buildRange;
    private int comboFlag;
    private int lastScore;
    private int lastTouchX;
    private int idleCount;
    private int cityLevel;
    private int selectedIndex;
    public boolean musicOn;
    public boolean optionFlag;
    private boolean confirmOpen;
    private boolean busy;
    private boolean compact;
    private int compactOffset;
    private int hudScroll;
    private int maxPlayers;
    private int listRows;
    private int menuColumns;
    private int cellSize;
    private int bottomMargin;
    private int highlightRow;
    private int menuScroll2;
    private String measureText;
    private Font font;
    public boolean loaded = false;


}
