import com.nokia.mid.ui.FullCanvas;

public class MiningCanvas extends FullCanvas implements Runnable
{
    public boolean paused = false;
    public boolean active;
    private int[] messageCodes;
    private int[] messageArgs;
    private byte[] flags;
    private byte currentIndex;
    private byte messageCount;
    private byte[][] occupancy;
    private byte[][] tiles;
    private byte[][] hazards;
    private byte[][] actors;
    private byte[][] enemyData;
    private byte[][] doorMap;
    private byte[][] unitData;
    private byte[][] buildingData;
    private byte[][] effects;
    private byte[] levelDone;
    private byte[][] moveGrid;
    private int[][][] attackTable;
    private int gameState;
    private int viewCols;
    private int viewRows;
    private int mapWidth;
    private int mapHeight;
    private int scrollX;
    private int scrollY;
    private int energy;
    private int maxEnergy;
    private int score;
    private int maxScore;
    private int resourcesLeft;
    private int messageTimer;
    private int enemyDelay;
    private int comboFlag;
    private int idleCount;
    private int cityLevel;
    public static int drawGuard = 23163;

   private void loadLevel(int level, int variant)
{
	 // integrity check against the shared guard table
	 if(drawGuard!=GuardTable.values[1])return;
    comboFlag = 15;
    int bonusCode = 0;
    idleCount = 0;

    // Only field 0 of each of the 50 records is cleared; the other fields keep the previous
    // level's values.
    for (int idx = 0; idx < 50; idx++) {
        effects[idx][0] = 0;
        buildingData[idx][0] = 0;
        unitData[idx][0] = 0;
        actors[idx][0] = 0;
        enemyData[idx][0] = 0;
    }
    for (int idx = 0; idx < 50; idx++) {
        for (int col = 0; col < 50; col++) {
            occupancy[idx][col] = 0;
            doorMap[idx][col] = 0;
            hazards[idx][col] = 0;
        }
    }
    // The first two indices of moveGrid and attackTable match the cell column and row used by
    // buildCell, 0 to 4. attackTable holds up to 10 entries per cell.
    for (int idx = 0; idx <= 4; idx++) {
        for (int col = 0; col <= 4; col++) {
            moveGrid[idx][col] = 0;
            for (int depth = 0; depth <= 9; depth++) {
                attackTable[idx][col][depth] = 0;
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

        attackTable[2][1][0] = 120;
        moveGrid[1][1] = 1;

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
        score = 100;
        maxScore = 9999;
        resourcesLeft = 300;
        messageTimer = 0;
        // The delay shrinks as cityLevel grows: 15, 11, 7 and 3 for cityLevel 0 to 3.
        enemyDelay = 15 - cityLevel * 4;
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

        attackTable[2][1][0] = 131;
        attackTable[2][0][0] = 130;
        attackTable[0][0][0] = 101;
        attackTable[0][0][1] = 111;
        attackTable[0][0][2] = 102;
        attackTable[0][1][0] = 112;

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
        score = 100;
        maxScore = 9999;
        resourcesLeft = 350;
        messageTimer = 0;
        enemyDelay = 9 - cityLevel * 2;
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

        moveGrid[1][1] = 1;
        moveGrid[0][1] = 1;
        moveGrid[0][1] = 1;
        moveGrid[0][0] = 1;
        moveGrid[2][2] = 1;
        moveGrid[2][2] = 1;

        attackTable[1][1][0] = 110;
        attackTable[1][1][1] = 121;
        attackTable[1][0][0] = 120;
        attackTable[2][1][1] = 120;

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
        score = 150;
        maxScore = 9999;
        resourcesLeft = 400;
        // Here cityLevel 3 brings the delay down to 0.
        enemyDelay = 3 - cityLevel;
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

        moveGrid[0][0] = 1;
        moveGrid[0][1] = 1;
        moveGrid[0][2] = 1;
        moveGrid[0][3] = 1;
        moveGrid[1][2] = 1;
        moveGrid[1][3] = 1;
        moveGrid[2][2] = 1;
        moveGrid[2][3] = 1;

        attackTable[1][2][0] = 110;
        attackTable[1][2][1] = 111;
        attackTable[1][2][2] = 120;
        attackTable[1][2][3] = 121;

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
        score = 200;
        maxScore = 9999;
        resourcesLeft = 400;
        messageTimer = 0;
        enemyDelay = 5 - cityLevel;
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

        attackTable[2][3][0] = 112;
        attackTable[2][3][1] = 132;
        attackTable[2][2][0] = 102;
        attackTable[2][2][1] = 142;
        attackTable[2][2][2] = 101;
        attackTable[2][2][3] = 111;
        attackTable[2][2][4] = 131;
        attackTable[2][2][5] = 141;
        attackTable[2][2][6] = 113;
        attackTable[2][2][7] = 133;

        moveGrid[0][0] = 1;
        moveGrid[4][0] = 1;

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 10000;
        maxEnergy = 10000;
        score = 200;
        maxScore = 9999;
        resourcesLeft = 700;
        messageTimer = 0;
        enemyDelay = 10 - cityLevel * 3;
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

        attackTable[1][3][0] = 112;
        attackTable[3][1][0] = 121;
        attackTable[3][1][1] = 141;
        attackTable[3][2][0] = 121;
        attackTable[3][2][1] = 141;
        attackTable[3][2][2] = 123;
        attackTable[3][2][3] = 143;
        attackTable[3][2][4] = 122;
        attackTable[3][2][5] = 133;
        attackTable[3][2][6] = 142;
        attackTable[2][2][0] = 121;
        attackTable[2][2][1] = 123;

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 10000;
        maxEnergy = 10000;
        score = 50;
        maxScore = 9999;
        resourcesLeft = 400;
        enemyDelay = 15 - cityLevel * 3;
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

        moveGrid[0][1] = 1;
        moveGrid[0][2] = 1;
        moveGrid[0][3] = 1;
        moveGrid[3][0] = 1;
        moveGrid[3][1] = 1;
        moveGrid[3][2] = 1;
        moveGrid[3][3] = 1;

        attackTable[1][1][0] = 112;
        attackTable[1][1][1] = 113;
        attackTable[1][1][2] = 122;
        attackTable[1][1][3] = 123;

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
        score = 50;
        maxScore = 9999;
        resourcesLeft = 400;
        enemyDelay = 15 - cityLevel * 3;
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

        moveGrid[0][2] = 1;
        moveGrid[1][2] = 1;
        moveGrid[2][2] = 1;
        moveGrid[3][2] = 1;
        moveGrid[0][3] = 1;
        moveGrid[1][3] = 1;
        moveGrid[2][3] = 1;
        moveGrid[3][3] = 1;

        attackTable[3][3][0] = 100;
        attackTable[3][3][1] = 110;
        attackTable[3][3][2] = 120;
        attackTable[3][3][3] = 130;
        attackTable[3][3][4] = 101;
        attackTable[3][3][5] = 111;
        attackTable[3][3][6] = 121;
        attackTable[3][3][7] = 131;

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
        score = 250;
        maxScore = 9999;
        resourcesLeft = 700;
        enemyDelay = 8 - cityLevel * 2;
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

        moveGrid[0][0] = 1;
        moveGrid[1][0] = 1;
        moveGrid[2][0] = 1;
        moveGrid[3][0] = 1;
        moveGrid[4][0] = 1;
        moveGrid[0][1] = 1;
        moveGrid[3][1] = 1;
        moveGrid[4][1] = 1;
        moveGrid[0][2] = 1;
        moveGrid[1][2] = 1;
        moveGrid[2][2] = 1;
        moveGrid[3][2] = 1;
        moveGrid[4][2] = 1;
        moveGrid[0][3] = 1;
        moveGrid[2][3] = 1;
        moveGrid[3][3] = 1;
        moveGrid[4][3] = 1;
        moveGrid[0][4] = 1;
        moveGrid[1][4] = 1;
        moveGrid[2][4] = 1;
        moveGrid[3][4] = 1;
        moveGrid[4][4] = 1;

        scrollX = 0;
        scrollY = mapHeight - viewRows;
        energy = 9000;
        maxEnergy = 9000;
        score = 100;
        maxScore = 9999;
        resourcesLeft = 400;
        enemyDelay = 13 - cityLevel * 3;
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

        moveGrid[0][0] = 1;
        moveGrid[1][0] = 1;
        moveGrid[2][0] = 1;
        moveGrid[3][0] = 1;
        moveGrid[4][0] = 1;
        moveGrid[0][1] = 1;
        moveGrid[1][1] = 1;
        moveGrid[2][1] = 1;
        moveGrid[3][1] = 1;
        moveGrid[4][1] = 1;
        moveGrid[0][2] = 1;
        moveGrid[1][2] = 1;
        moveGrid[2][2] = 1;
        moveGrid[3][2] = 1;
        moveGrid[4][2] = 1;
        moveGrid[0][3] = 1;
        moveGrid[1][3] = 1;
        moveGrid[2][3] = 1;
        moveGrid[3][3] = 1;
        moveGrid[4][3] = 1;
        moveGrid[0][4] = 1;
        moveGrid[1][4] = 1;
        moveGrid[2][4] = 1;
        moveGrid[3][4] = 1;
        moveGrid[4][4] = 1;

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
        score = 400;
        maxScore = 9999;
        resourcesLeft = 1200;
        enemyDelay = 10 - cityLevel * 3;
        messageTimer = 0;
    }

    // The extra unit is added only when levelDone[1] is 1, at column 4, five rows above the map
    // bottom.
    if (levelDone[1] == 1) {
        spawnUnit(4, mapHeight - 5, 1);
    }

    // The hint scan below reads tiles, hazards and occupancy as they stand after this call and the
    // spawns above.
    generateTerrain();

    currentIndex = 0;
    messageCount = 0;

    // flags[0] picks the opening message: 1000 on the first load, 1009 on every later one.
    if (flags[0] == 0) {
        flags[0] = 1;
        messageCodes[0] = 1000;
    } else {
        messageCodes[0] = 1009;
    }
    messageArgs[0] = 0;
    messageCount++;

    // for each feature kind, find the 10x10 block holding the most of it and queue a hint message pointing there
    for (byte kind = 0; kind <= 3; kind++) {
        byte best = 0;
        int bestIndex = 0;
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

                        if (kind == 1 && hazards[blockX * 10 + dy][blockY * 10 + dx] >= 106
                                && hazards[blockX * 10 + dy][blockY * 10 + dx] <= 107) {
                            count++;
                        }

                        if (kind == 2 && hazards[blockX * 10 + dy][blockY * 10 + dx] >= 101
                                && hazards[blockX * 10 + dy][blockY * 10 + dx] <= 104) {
                            count++;
                        }

                        // Only occupancy values 1 to 20 are used to index unitData; any other
                        // value is skipped before that lookup.
                        if (kind == 3 && occupancy[blockX * 10 + dy][blockY * 10 + dx] >= 1 && occupancy[blockX * 10 + dy][blockY * 10 + dx] <= 20
                                && unitData[occupancy[blockX * 10 + dy][blockY * 10 + dx]][14] == 1) {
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
    gameState = 2;
}
}
