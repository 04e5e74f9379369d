import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that keeps game state in byte tables. Actor rows hold kind in [0] (0 means an empty
 * slot), cell x and y in [1] and [2], a state or counter in [4], a timer in [5] and a variant in
 * [6].
 */
public class MiningCanvas extends FullCanvas implements Runnable {
    public boolean paused = false;
    public boolean altSkin;
    public boolean finished;
    private Image backImage;
    private byte[] flags;
    private byte[][] healthBars;
    private int healthBarCount;
    private byte[][] occupancy;
    private byte[][] tiles;
    private byte[][] hazards;
    private byte[][] actors;
    private byte[][] doorMap;
    private byte[][] unitData;
    private byte[][] buildingData;
    private byte[][] effects;
    private byte[][] towerCosts;
    private byte[][] buildCostTable;
    private int gameState;
    private int cellHeight;
    private int cellWidth;
    private int viewCols;
    private int viewRows;
    private int mapWidth;
    private int mapHeight;
    private int scrollX;
    private int scrollY;
    private int offsetX;
    private int offsetY;
    private int score;
    private int buildRange;
    private int comboFlag;
    private int maxPlayers;
    // Guard values compared against GuardTable.keys before each routine runs
    public static int buildKey = 59613;
    public static int guardKeyA = 39041;
    public static int guardKeyC = 63842;

    /**
     * Runs one pass over actor slots 0 to 40. It advances construction, spawns, pulses, firing,
     * healing and teleporting, and draws the effects into g. Nothing changes if the guard value
     * does not match.
     */
    public void updateActors(Graphics g) {
        if (guardKeyC != GuardTable.keys[7]) {
            return;
        }
        int nearUnit = 0;
        int spare = 0;
        int tileY = 0;
        // The list is rebuilt on every pass, so it only holds actors still under construction in
        // this pass.
        healthBarCount = 0;
        for (int actorIndex = 0; actorIndex <= 40; actorIndex++) {
            if (actors[actorIndex][0] > 0) {
                // Negative state means the actor is still under construction
                if (actors[actorIndex][4] < 0) {
                    healthBars[healthBarCount][0] = actors[actorIndex][1];
                    healthBars[healthBarCount][1] = actors[actorIndex][2];
                    healthBars[healthBarCount][2] = actors[actorIndex][4];
                    healthBarCount++;
                    // The count never goes above 9. Once it reaches 9, later bars keep overwriting
                    // row 9, so healthBars needs at least 10 rows.
                    if (healthBarCount > 9) {
                        healthBarCount = 9;
                    }
                    // Construction only advances while a unit of type 9 or 10 stands on the
                    // actor's own cell. All 50 unit rows are checked.
                    for (int u = 0; u < 50; u++) {
                        if (unitData[u][4] == actors[actorIndex][1] && unitData[u][5] == actors[actorIndex][2] && (unitData[u][0] == 9 || unitData[u][0] == 10)) {
                            nearUnit = 1;
                        }
                    }
                    if (nearUnit == 1) {
                        // The state counts up toward zero, so a state of -30 needs 30 passes with
                        // a builder present.
                        actors[actorIndex][4]++;
                        if (actors[actorIndex][4] == 0) {
                            actors[actorIndex][4] = 0;
                            // Offsets k 0 to 6 select up to seven footprint cells around the
                            // actor, depending on its kind. cellX starts at 99 for any offset that
                            // this kind does not use.
                            for (int k = 0; k < 7; k++) {
                                int cellX = 99;
                                if (k == 0 && actors[actorIndex][0] == 2) {
                                    cellX = actors[actorIndex][1];
                                    tileY = actors[actorIndex][2] - 2;
                                }
                                if (k == 1 && (actors[actorIndex][0] == 1 || actors[actorIndex][0] == 4 || actors[actorIndex][0] == 5 || actors[actorIndex][0] == 6)) {
                                    cellX = actors[actorIndex][1] - 1;
                                    tileY = actors[actorIndex][2] - 1;
                                }
                                if (k == 2) {
                                    cellX = actors[actorIndex][1];
                                    tileY = actors[actorIndex][2] - 1;
                                }
                                if (k == 3 && (actors[actorIndex][0] == 1 || actors[actorIndex][0] == 4 || actors[actorIndex][0] == 6)) {
                                    cellX = actors[actorIndex][1] + 1;
                                    tileY = actors[actorIndex][2] - 1;
                                }
                                if (k == 4 && (actors[actorIndex][0] == 1 || actors[actorIndex][0] == 4 || actors[actorIndex][0] == 5 || actors[actorIndex][0] == 6)) {
                                    cellX = actors[actorIndex][1] - 1;
                                    tileY = actors[actorIndex][2];
                                }
                                if (k == 5) {
                                    cellX = actors[actorIndex][1];
                                    tileY = actors[actorIndex][2];
                                }
                                if (k == 6 && (actors[actorIndex][0] == 1 || actors[actorIndex][0] == 4 || actors[actorIndex][0] == 6)) {
                                    cellX = actors[actorIndex][1] + 1;
                                    tileY = actors[actorIndex][2];
                                }
                                // mapWidth and mapHeight are used as the last valid index, so both
                                // bounds are inclusive.
                                if (cellX <= mapWidth && tileY <= mapHeight && cellX >= 0 && tileY >= 0) {
                                    hazards[cellX][tileY] = (byte)(hazards[cellX][tileY] + 50);
                                }
                            }
                            // On completion, each kind gets its starting state and timer. Each
                            // flags entry makes its message show only once, and showing it sets
                            // gameState to 2.
                            if (actors[actorIndex][0] == 2) {
                                actors[actorIndex][4] = (byte)buildRange;
                                actors[actorIndex][5] = 20;
                                if (flags[2] == 0) {
                                    flags[2] = 1;
                                    setMessage(1002);
                                    gameState = 2;
                                }
                            }
                            if (actors[actorIndex][0] == 1) {
                                actors[actorIndex][4] = 0;
                                actors[actorIndex][5] = 111;
                                if (flags[4] == 0) {
                                    flags[4] = 1;
                                    setMessage(1004);
                                    gameState = 2;
                                }
                            }
                            if (actors[actorIndex][0] == 4) {
                                actors[actorIndex][4] = 1;
                                actors[actorIndex][5] = 10;
                                if (flags[5] == 0) {
                                    flags[5] = 1;
                                    setMessage(1005);
                                    gameState = 2;
                                }
                            }
                            if (actors[actorIndex][0] == 3 && flags[7] == 0) {
                                flags[7] = 1;
                                setMessage(1007);
                                gameState = 2;
                            }
                            if (actors[actorIndex][0] == 6) {
                                actors[actorIndex][4] = 0;
                                actors[actorIndex][5] = 111;
                                if (flags[4] == 0) {
                                    flags[4] = 1;
                                    setMessage(1004);
                                    gameState = 2;
                                }
                            }
                            if (actors[actorIndex][0] == 5) {
                                actors[actorIndex][4] = 0;
                                actors[actorIndex][5] = 111;
                                if (flags[6] == 0) {
                                    flags[6] = 1;
                                    setMessage(1006);
                                    gameState = 2;
                                }
                            }
                        }
                    }
                }
                else {
                    if (actors[actorIndex][0] == 1 || actors[actorIndex][0] == 6) {
                        // Spawns when the timer reaches 0. It tries the actor's cell first, then
                        // the cell to the left, then the cell to the right. If all three are
                        // blocked, the timer stays 0 and the spawn is retried on the next pass.
                        if (actors[actorIndex][5] == 0) {
                            actors[actorIndex][5] = 111;
                            // The neighbours at cellCol-1 and cellCol+1 are read directly, so this
                            // actor must not sit on the first or last column.
                            byte cellCol = actors[actorIndex][1];
                            byte cellRow = actors[actorIndex][2];
                            if (occupancy[cellCol][cellRow] == 0 && doorMap[cellCol][cellRow] == 0) {
                                // actors[4] is passed as the unit type. Values above 10 select the
                                // variant form in spawnUnit.
                                spawnUnit(cellCol, cellRow, (int)actors[actorIndex][4]);
                            }
                            else if (occupancy[cellCol - 1][cellRow] == 0 && doorMap[cellCol - 1][cellRow] == 0) {
                                spawnUnit(cellCol - 1, cellRow, (int)actors[actorIndex][4]);
                            }
                            else if (occupancy[cellCol + 1][cellRow] == 0 && doorMap[cellCol + 1][cellRow] == 0) {
                                spawnUnit(cellCol + 1, cellRow, (int)actors[actorIndex][4]);
                            }
                            else {
                                actors[actorIndex][5] = 0;
                            }
                        }
                        // Only timers from 1 to 100 count down here, so 111 holds until something
                        // else lowers it.
                        if (actors[actorIndex][5] <= 100 && actors[actorIndex][5] > 0) {
                            actors[actorIndex][5]--;
                        }
                    }
                    // Pulses only run while a unit occupies the actor's cell.
                    if (actors[actorIndex][0] == 2 && occupancy[actors[actorIndex][1]][actors[actorIndex][2]] > 0) {
                        // The ring is drawn for the first six timer values after a reset, from
                        // comboFlag down to comboFlag-5, and only while the cell is on screen. Its
                        // size is (comboFlag - timer) * 4, which gives 0, 4, 8 and so on up to 20.
                        if (actors[actorIndex][5] > comboFlag - 6 && actors[actorIndex][1] >= scrollX && actors[actorIndex][2] - 1 >= scrollY && actors[actorIndex][1] <= scrollX + viewCols && actors[actorIndex][2] - 1 <= scrollY + viewRows) {
                            g.setColor(0, 255, 255);
                            // The x and y are shifted back by half the size, so the three rings
                            // stay centred and each ring is 2 pixels smaller than the one before.
                            g.drawRoundRect((actors[actorIndex][1] - scrollX) * cellWidth + 8 - (comboFlag - actors[actorIndex][5]) * 2, (actors[actorIndex][2] - scrollY) * cellHeight - 28 - (comboFlag - actors[actorIndex][5]) * 2, (comboFlag - actors[actorIndex][5]) * 4, (comboFlag - actors[actorIndex][5]) * 4, (comboFlag - actors[actorIndex][5]) * 4, (comboFlag - actors[actorIndex][5]) * 4);
                            g.setColor(0, 127, 255);
                            g.drawRoundRect((actors[actorIndex][1] - scrollX) * cellWidth + 8 - (comboFlag - actors[actorIndex][5]) * 2, (actors[actorIndex][2] - scrollY) * cellHeight - 28 - (comboFlag - actors[actorIndex][5]) * 2, (comboFlag - actors[actorIndex][5]) * 4 - 2, (comboFlag - actors[actorIndex][5]) * 4 - 2, (comboFlag - actors[actorIndex][5]) * 4 - 2, (comboFlag - actors[actorIndex][5]) * 4 - 2);
                            g.setColor(0, 0, 255);
                            g.drawRoundRect((actors[actorIndex][1] - scrollX) * cellWidth + 8 - (comboFlag - actors[actorIndex][5]) * 2, (actors[actorIndex][2] - scrollY) * cellHeight - 28 - (comboFlag - actors[actorIndex][5]) * 2, (comboFlag - actors[actorIndex][5]) * 4 - 4, (comboFlag - actors[actorIndex][5]) * 4 - 4, (comboFlag - actors[actorIndex][5]) * 4 - 4, (comboFlag - actors[actorIndex][5]) * 4 - 4);
                        }
                        // Each pulse lowers counter [4] and scans a 9 by 9 block around the actor,
                        // clipped to the map. Deposit tiles 10 to 15 only lose a step when the
                        // counter reaches 0.
                        if (actors[actorIndex][5] == 0) {
                            actors[actorIndex][5] = (byte)comboFlag;
                            actors[actorIndex][4]--;
                            int left = actors[actorIndex][1] - 4;
                            int top = actors[actorIndex][2] - 4;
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
                                    if (actors[actorIndex][4] == 0 && tiles[x][tileY] >= 10 && tiles[x][tileY] <= 15) {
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
                            score += (byte)((count + 2) / 3);
                            if (actors[actorIndex][4] == 0) {
                                actors[actorIndex][4] = (byte)buildRange;
                            }
                        }
                        // This runs after the reset, so the timer is comboFlag-1 after a pulse.
                        actors[actorIndex][5]--;
                    }
                    if (actors[actorIndex][0] == 3) {
                        // Tower stats come from towerCosts rows 5 to 7, chosen by variant [6].
                        // Column 3 is the range, column 2 the reload and column 4 the damage.
                        byte range = towerCosts[5 + actors[actorIndex][6]][3];
                        if (actors[actorIndex][5] == 0) {
                            actors[actorIndex][5] = towerCosts[5 + actors[actorIndex][6]][2];
                            byte tx = actors[actorIndex][1];
                            tileY = actors[actorIndex][2];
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
                                    // only targets buildings whose [0] is above 1.
                                    if ((doorMap[x][y] > 0 && (actors[actorIndex][6] == 0 || actors[actorIndex][6] == 1)) || (doorMap[x][y] > 0 && actors[actorIndex][6] == 2 && buildingData[doorMap[x][y]][0] > 1)) {
                                        int dist = (x - tx) * (x - tx) + (y - tileY) * (y - tileY);
                                        if (dist < bestDist) {
                                            bestDist = dist;
                                            bestId = doorMap[x][y];
                                            bestX = x;
                                            bestY = y;
                                        }
                                    }
                                }
                            }
                            // bestDist still being 9999 means no target was found.
                            if (bestDist < 9999) {
                                if (actors[actorIndex][6] == 0 || actors[actorIndex][6] == 2) {
                                    int x1 = tx * cellWidth - scrollX * cellWidth + cellWidth / 2 + offsetX;
                                    int y1 = tileY * cellWidth - scrollY * cellHeight + offsetY;
                                    int x2 = bestX * cellWidth - scrollX * cellWidth + cellWidth / 2 + offsetX;
                                    int y2 = bestY * cellHeight - scrollY * cellHeight + cellHeight / 2 + offsetY;
                                    g.setColor(127, 127, 255);
                                    // Two lines offset by one pixel plus a centre line make a beam
                                    // three pixels wide.
                                    g.drawLine(x1, y1, x2 + 1, y2);
                                    g.drawLine(x1, y1, x2, y2 + 1);
                                    g.setColor(0, 127, 255);
                                    g.drawLine(x1, y1, x2, y2);
                                    if (buildingData[bestId][1] > 0) {
                                        // Damage stops at 0, and a building already at 0 takes no
                                        // more damage.
                                        buildingData[bestId][1] = (byte)(buildingData[bestId][1] - towerCosts[5 + actors[actorIndex][6]][4]);
                                        if (buildingData[bestId][1] < 0) {
                                            buildingData[bestId][1] = 0;
                                        }
                                    }
                                }
                                if (actors[actorIndex][6] == 1) {
                                    // Variant 1 fires a projectile instead of a beam, using stats
                                    // from towerCosts row 6.
                                    fireShot(tx, tileY, bestX, bestY, (int)towerCosts[6][2], towerCosts[6][4], towerCosts[6][5]);
                                }
                            }
                        }
                        actors[actorIndex][5]--;
                    }
                    if (actors[actorIndex][0] == 4 && actors[actorIndex][4] < 1000) {
                        // Every maxPlayers passes, each unit in the three cells from x-1 to x+1
                        // gains one point, up to the maximum in towerCosts[unit type][0].
                        if (actors[actorIndex][5] <= 0) {
                            for (int dx = -1; dx <= 1; dx++) {
                                byte unitId = occupancy[actors[actorIndex][1] + dx][actors[actorIndex][2]];
                                if (unitId > 0 && unitData[unitId][1] < towerCosts[unitData[unitId][0]][0]) {
                                    unitData[unitId][1]++;
                                }
                            }
                            actors[actorIndex][5] = (byte)maxPlayers;
                        }
                        actors[actorIndex][5]--;
                    }
                    if (actors[actorIndex][0] == 5) {
                        // Move units standing on this actor next to the following actor of the same kind
                        for (int x = actors[actorIndex][1] - 1; x <= actors[actorIndex][1]; x++) {
                            for (int y = actors[actorIndex][2] - 1; y <= actors[actorIndex][2]; y++) {
                                if (occupancy[x][y] > 0) {
                                    int other = actorIndex + 1;
                                    while (actors[other][0] != 5) {
                                        if (++other > 40) {
                                            other = 0;
                                        }
                                    }
                                    // The destination is the 4 by 4 block from -2 to +1 around the
                                    // partner. After the first move, occupancy[x][y] is 0, so each
                                    // unit moves only once, to the first free, hazard-free cell
                                    // with a tile of 20 or less.
                                    for (int nx = actors[other][1] - 2; nx <= actors[other][1] + 1; nx++) {
                                        for (int ny = actors[other][2] - 2; ny <= actors[other][2] + 1; ny++) {
                                            byte unitId = occupancy[x][y];
                                            if (unitId > 0 && occupancy[nx][ny] == 0 && hazards[nx][ny] == 0 && tiles[nx][ny] <= 20) {
                                                // The position, the target fields [8], [9], [12] and
                                                // [13], and the progress fields [10] and [11] are
                                                // all reset to the new cell.
                                                unitData[unitId][4] = (byte)nx;
                                                unitData[unitId][5] = (byte)ny;
                                                unitData[unitId][8] = (byte)nx;
                                                unitData[unitId][9] = (byte)ny;
                                                unitData[unitId][10] = 0;
                                                unitData[unitId][11] = 0;
                                                unitData[unitId][12] = (byte)nx;
                                                unitData[unitId][13] = (byte)ny;
                                                occupancy[nx][ny] = (byte)unitId;
                                                occupancy[x][y] = 0;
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
     * Puts a unit in the first free unitData slot from 1 upward, so an occupancy of 0 always means
     * an empty cell. It does nothing when all 49 slots are in use. A type above 10 sets variant
     * flag [14], so 13 becomes type 3 with [14] = 1.
     */
    public void spawnUnit(int x, int y, int type) {
        if (guardKeyA != GuardTable.keys[5]) {
            return;
        }
        int count = 0;
        byte slot = 0;
        for (byte k = 1; k < 50; k++) {
            // The slot == 0 test keeps the first free slot and ignores the later ones.
            if (unitData[k][0] == 0 && slot == 0) {
                slot = k;
            }
        }
        if (slot > 0) {
            occupancy[x][y] = slot;
            if (type < 11) {
                unitData[slot][14] = 0;
            }
            if (type > 10) {
                type -= 10;
                unitData[slot][14] = 1;
            }
            unitData[slot][0] = (byte)type;
            // Base stats are read from towerCosts[type]. The caller must pass a cell that is
            // inside the map.
            unitData[slot][1] = towerCosts[type][0];
            unitData[slot][2] = 0;
            unitData[slot][3] = towerCosts[type][2];
            unitData[slot][4] = (byte)x;
            unitData[slot][5] = (byte)y;
            unitData[slot][6] = 0;
            unitData[slot][7] = towerCosts[type][1];
            unitData[slot][8] = 0;
            unitData[slot][9] = 0;
            unitData[slot][10] = 0;
            unitData[slot][11] = 0;
            unitData[slot][12] = (byte)x;
            unitData[slot][13] = (byte)y;
            unitData[slot][15] = 0;
            unitData[slot][16] = 0;
            if (type == 2) {
                unitData[slot][16] = 1;
            }
            if (type == 4 || type == 10) {
                unitData[slot][16] = 10;
            }
        }
    }

    /**
     * Same slot search as spawnUnit, but for buildingData and doorMap, with stats from
     * buildCostTable[type]. Type 2 also starts with [15] and [16] set to 6.
     */
    public void spawnTower(int x, int y, int type) {
        if (buildKey != GuardTable.keys[3]) {
            return;
        }
        int count = 0;
        byte slot = 0;
        for (byte k = 1; k < 50; k++) {
            if (buildingData[k][0] == 0 && slot == 0) {
                slot = k;
            }
        }
        if (slot > 0) {
            doorMap[x][y] = slot;
            buildingData[slot][0] = (byte)type;
            buildingData[slot][1] = buildCostTable[type][0];
            buildingData[slot][2] = 0;
            buildingData[slot][3] = buildCostTable[type][2];
            buildingData[slot][4] = (byte)x;
            buildingData[slot][5] = (byte)y;
            buildingData[slot][6] = 0;
            buildingData[slot][7] = buildCostTable[type][1];
            buildingData[slot][14] = 1;
            buildingData[slot][15] = 0;
            buildingData[slot][16] = 0;
            if (type == 2) {
                buildingData[slot][15] = 6;
                buildingData[slot][16] = 6;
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
        int spare = 0;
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

}
