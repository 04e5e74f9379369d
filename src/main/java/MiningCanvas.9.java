import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MiningCanvas extends FullCanvas implements Runnable {

    public boolean paused = false;

    private InputStream dataStream;
    public boolean finished;
    private Image frameImage;
    private byte occupancy[][];
    private byte tiles[][];
    private byte hazards[][];
    private byte enemyData[][];
    private byte doorMap[][];
    private byte unitData[][];
    private byte buildingData[][];
    private byte towerCosts[][];
    private int screenHeight;
    private int screenWidth;
    private int cellHeight;
    private int cellWidth;
    private int mapWidth;
    private int mapHeight;
    private int scrollX;
    private int scrollY;
    private int offsetX;
    private int offsetY;
    public static int buildKey = 59613;
    public static int guardKeyC = 63842;

    public void drawUnits(Graphics g) {
        // Nothing is drawn or updated unless guardKeyC matches GuardTable.keys[7].
        if (guardKeyC != GuardTable.keys[7]) return;
        int unit = 0;
        int moved = 0;
        int attacked = 0;
        // Slot 0 is never used, because an occupancy value of 0 means an empty cell.
        for (unit = 1; unit < 50; unit++) {
            moved = 0;
            if (this.unitData[unit][0] > 0) {
                attacked = 0;
                int j = this.unitData[unit][4];
                int k = this.unitData[unit][5];
                // A unit is handled only while its own cell still holds a nonzero occupancy id.
                if (this.occupancy[j][k] > 0) {
                    if (this.unitData[unit][3] > 0) {
                        this.unitData[unit][3]--;
                    } else {
                        this.unitData[unit][3] = 0;
                    }
                    // health bar above the unit
                    if ((this.unitData[unit][2] == 0) || (this.unitData[unit][2] < 20)) {
                        int px = j * this.cellWidth - this.scrollX * this.cellWidth + this.offsetX;
                        int py = k * this.cellWidth - this.scrollY * this.cellHeight - 2 + this.offsetY;
                        // Sub-cell slide along the step direction is (full step − remaining step)
                        // × cell size ÷ full step. For example, a full step of 4, remaining 3 and
                        // a 16-pixel cell give 1 × 16 / 4 = 4 pixels.
                        int psx = this.unitData[unit][10] * (this.towerCosts[this.unitData[unit][0]][1] - this.unitData[unit][7]) * this.cellWidth / this.towerCosts[this.unitData[unit][0]][1];
                        int psy = this.unitData[unit][11] * (this.towerCosts[this.unitData[unit][0]][1] - this.unitData[unit][7]) * this.cellHeight / this.towerCosts[this.unitData[unit][0]][1] - this.unitData[unit][15];
                        if ((px >= 0) && (px <= this.screenWidth) && (py >= 0) && (py <= this.screenHeight)) {
                            g.setColor(255, 0, 0);
                            g.drawLine(px + psx, py + psy, px + this.cellWidth - 1 + psx, py + psy);
                            g.drawLine(px + psx, py + psy - 1, px + this.cellWidth - 1 + psx, py + psy - 1);
                            if (this.unitData[unit][14] == 0) g.setColor(0, 255, 0);
                            else g.setColor(0, 255, 255);
                            // Bar length is health × (cellWidth − 1) ÷ towerCosts[type][0]. For
                            // example, health 5 of 10 in a 16-pixel cell gives 5 × 15 / 10 = 7
                            // pixels.
                            g.drawLine(px + psx, py + psy, px + psx + this.unitData[unit][1] * (this.cellWidth - 1) / this.towerCosts[this.unitData[unit][0]][0], py + psy);
                            g.drawLine(px + psx, py + psy - 1, px + psx + this.unitData[unit][1] * (this.cellWidth - 1) / this.towerCosts[this.unitData[unit][0]][0], py + psy - 1);
                        }
                    }
                    byte b = this.towerCosts[this.unitData[unit][0]][3];
                    if (this.unitData[unit][14] == 0) {
                        // look for the nearest target within range
                        if (((this.unitData[unit][2] == 0) || (this.unitData[unit][2] == 2) || (this.unitData[unit][2] == 3) || (this.unitData[unit][2] == 4) || (this.unitData[unit][2] == 5)) && (this.unitData[unit][0] < 9) && (this.unitData[unit][7] == this.towerCosts[this.unitData[unit][0]][1]) && (this.unitData[unit][3] == 0)) {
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
                                    // State 0 takes any door cell. States 2 and 3 take only cells
                                    // of the unit's own building in column 6. States 4 and 5 take
                                    // only the exact destination, and only while its hazard value
                                    // is above 100.
                                    if (((this.doorMap[sx][sy] > 0) && (this.unitData[unit][2] == 0)) || ((this.doorMap[sx][sy] == this.unitData[unit][6]) && (this.unitData[unit][2] == 2)) || ((this.doorMap[sx][sy] == this.unitData[unit][6]) && (this.unitData[unit][2] == 3)) || ((this.unitData[unit][8] == sx) && (this.unitData[unit][9] == sy) && (this.hazards[sx][sy] > 100) && ((this.unitData[unit][2] == 4) || (this.unitData[unit][2] == 5)))) {
                                        int d = (sx - j) * (sx - j) + (sy - k) * (sy - k);
                                        if (d < dd) {
                                            dd = d;
                                            burn = this.doorMap[sx][sy];
                                            txx = sx;
                                            tyy = sy;
                                        }
                                    }
                                }
                            }
                            // A unit already attacking falls back to state 0 once nothing in range
                            // matches.
                            if ((dd == 9999) && (this.unitData[unit][2] == 3)) this.unitData[unit][2] = 0;
                            if ((dd == 9999) && (this.unitData[unit][2] == 5)) this.unitData[unit][2] = 0;
                            if (dd < 9999) {
                                int x1 = j * this.cellWidth - this.scrollX * this.cellWidth + this.cellWidth / 2;
                                int y1 = k * this.cellWidth - this.scrollY * this.cellHeight + this.cellHeight / 2;
                                int x2 = txx * this.cellWidth - this.scrollX * this.cellWidth + this.cellWidth / 2;
                                int y2 = tyy * this.cellHeight - this.scrollY * this.cellHeight + this.cellHeight / 2;
                                // The first sighting moves state 2 to 3 and state 4 to 5, so later
                                // frames keep attacking rather than walking.
                                if (this.unitData[unit][2] == 2) this.unitData[unit][2] = 3;
                                if (this.unitData[unit][2] == 4) this.unitData[unit][2] = 5;
                                attacked = 1;
                                // Types 0 to 2 and type 4 hit at once with a drawn beam. Type 3
                                // launches a shot through fireShot instead.
                                if ((this.unitData[unit][0] < 3) || (this.unitData[unit][0] == 4)) {
                                    g.setColor(127, 127, 255);
                                    g.drawLine(x1, y1, x2 + 1, y2);
                                    g.drawLine(x1, y1, x2, y2 + 1);
                                    g.setColor(0, 0, 255);
                                    g.drawLine(x1, y1, x2, y2);
                                    this.unitData[unit][3] = this.towerCosts[this.unitData[unit][0]][2];
                                    if ((this.unitData[unit][2] < 4) && (this.buildingData[burn][1] > 0)) {
                                        this.buildingData[burn][1] = ((byte) (this.buildingData[burn][1] - this.towerCosts[this.unitData[unit][0]][4]));
                                        // A building or enemy at zero is held at zero, and the
                                        // attacker goes idle.
                                        if (this.buildingData[burn][1] < 0) {
                                            this.buildingData[burn][1] = 0;
                                            this.unitData[unit][2] = 0;
                                        }
                                    }
                                    if (this.unitData[unit][2] > 3) {
                                        // Enemy rows 0 to 40 inclusive are scanned, and every
                                        // enemy standing on the target cell takes the damage.
                                        for (int h = 0; h <= 40; h++) {
                                            if ((this.enemyData[h][1] == txx) && (this.enemyData[h][2] == tyy)) {
                                                this.enemyData[h][3] = ((byte) (this.enemyData[h][3] - this.towerCosts[this.unitData[unit][0]][5]));
                                                if (this.enemyData[h][3] <= 0) {
                                                    this.enemyData[h][3] = 0;
                                                    this.unitData[unit][2] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (this.unitData[unit][0] == 3) {
                                    this.unitData[unit][3] = this.towerCosts[this.unitData[unit][0]][2];
                                    fireShot(j, k, txx, tyy, this.towerCosts[this.unitData[unit][0]][2], this.towerCosts[this.unitData[unit][0]][4], this.towerCosts[this.unitData[unit][0]][5]);
                                }
                            }
                        }
                        // A new step is chosen only when the unit is in state 1, 2 or 4, its type
                        // is below 11, its step counter is full and it did not fire this frame.
                        // Otherwise any step under way continues.
                        if (((this.unitData[unit][2] != 1) && (this.unitData[unit][2] != 2) && (this.unitData[unit][2] != 4)) || (this.unitData[unit][0] >= 11) || (this.unitData[unit][7] != this.towerCosts[this.unitData[unit][0]][1]) || (attacked != 0)) {
                            // continue the step already under way
                            if (((this.unitData[unit][2] == 1) || (this.unitData[unit][2] == 2) || (this.unitData[unit][2] == 4)) && (this.unitData[unit][0] < 19) && (this.unitData[unit][7] < this.towerCosts[this.unitData[unit][0]][1]) && (attacked == 0)) {
                                // Column 7 counts frames down from towerCosts[type][1]. At 1 it
                                // refills and the unit moves one whole cell.
                                if (this.unitData[unit][7] > 1) {
                                    this.unitData[unit][7]--;
                                    this.unitData[unit][15]++;
                                    moved = 1;
                                    if (this.unitData[unit][15] > this.unitData[unit][16]) this.unitData[unit][15] = this.unitData[unit][16];
                                } else {
                                    this.unitData[unit][7] = this.towerCosts[this.unitData[unit][0]][1];
                                    // The occupancy id must be read before its cell is cleared,
                                    // and written again at the new position. Otherwise the unit
                                    // vanishes from the grid.
                                    byte t = this.occupancy[this.unitData[unit][4]][this.unitData[unit][5]];
                                    this.occupancy[this.unitData[unit][4]][this.unitData[unit][5]] = 0;
                                    this.unitData[unit][4] = ((byte) (this.unitData[unit][4] + this.unitData[unit][10]));
                                    this.unitData[unit][5] = ((byte) (this.unitData[unit][5] + this.unitData[unit][11]));
                                    this.occupancy[this.unitData[unit][4]][this.unitData[unit][5]] = t;
                                    // Only state 1 ends on arrival. States 2 and 4 end through
                                    // their targets.
                                    if ((this.unitData[unit][4] == this.unitData[unit][8]) && (this.unitData[unit][5] == this.unitData[unit][9]) && (this.unitData[unit][2] == 1)) this.unitData[unit][2] = 0;
                                }
                            }
                        } else {
                            // choose the next step towards the goal
                            byte gx = 0;
                            byte gy = 0;
                            if (this.unitData[unit][2] == 2) {
                                byte bb = this.unitData[unit][6];
                                gx = this.buildingData[bb][4];
                                gy = this.buildingData[bb][5];
                                if (this.buildingData[bb][0] == 0) this.unitData[unit][2] = 0;
                            }
                            if ((this.unitData[unit][2] == 1) || (this.unitData[unit][2] == 4)) {
                                gx = this.unitData[unit][8];
                                gy = this.unitData[unit][9];
                            }
                            int mx = 0;
                            int my = 0;
                            // Each axis moves by the sign of the distance to the goal, so travel
                            // is diagonal until one axis lines up.
                            if (this.unitData[unit][4] < gx) mx = 1;
                            if (this.unitData[unit][4] > gx) mx = -1;
                            if (this.unitData[unit][5] < gy) my = 1;
                            if (this.unitData[unit][5] > gy) my = -1;
                            // The diagonal step is tried first, then horizontal only, then
                            // vertical only, and otherwise the unit stops and goes to state 0.
                            // Tiles of 20 or more block every type except 4 and 10. Door cells
                            // always block, and an occupied destination cell blocks.
                            if ((((this.tiles[this.unitData[unit][4] + mx][this.unitData[unit][5] + my] >= 20)) && (this.unitData[unit][0] != 4) && (this.unitData[unit][0] != 10)) || ((((this.occupancy[this.unitData[unit][4] + mx][this.unitData[unit][5] + my] > 0)) && (this.unitData[unit][4] + mx == this.unitData[unit][8]) && (this.unitData[unit][5] + my == this.unitData[unit][9])) || ((this.doorMap[this.unitData[unit][4] + mx][this.unitData[unit][5] + my] > 0)))) {
                                if ((((this.tiles[this.unitData[unit][4] + mx][this.unitData[unit][5]] >= 20)) && (this.unitData[unit][0] != 4) && (this.unitData[unit][0] != 10)) || ((((this.occupancy[this.unitData[unit][4] + mx][this.unitData[unit][5]] != 0)) && ((this.unitData[unit][4] + mx == this.unitData[unit][8]) || (this.unitData[unit][5] == this.unitData[unit][9]))) || ((this.doorMap[this.unitData[unit][4] + mx][this.unitData[unit][5]] != 0)) || (mx == 0))) {
                                    if ((((this.tiles[this.unitData[unit][4]][this.unitData[unit][5] + my] >= 20)) && (this.unitData[unit][0] != 4) && (this.unitData[unit][0] != 10)) || ((((this.occupancy[this.unitData[unit][4] + mx][this.unitData[unit][5]] != 0)) && ((this.unitData[unit][4] == this.unitData[unit][8]) || (this.unitData[unit][5] + my == this.unitData[unit][9]))) || ((this.doorMap[this.unitData[unit][4]][this.unitData[unit][5] + my] != 0)) || (my == 0))) {
                                        mx = 0;
                                        my = 0;
                                        this.unitData[unit][2] = 0;
                                    } else mx = 0;
                                } else my = 0;
                            }
                            // Starting the countdown here makes the next frame take the continue
                            // branch instead of choosing again.
                            if ((mx != 0) || (my != 0)) this.unitData[unit][7]--;
                            this.unitData[unit][10] = ((byte) mx);
                            this.unitData[unit][11] = ((byte) my);
                            this.unitData[unit][12] = ((byte) (mx + gx));
                            this.unitData[unit][13] = ((byte) (my + gy));
                            this.unitData[unit][15]++;
                            moved = 1;
                            if (this.unitData[unit][15] > this.unitData[unit][16]) this.unitData[unit][15] = this.unitData[unit][16];
                        }
                    }
                    // The flag in column 14 clears as soon as any unit whose own flag is 0 stands
                    // within one cell.
                    if (this.unitData[unit][14] == 1) {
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
                                if ((this.occupancy[sx][sy] > 0) && (this.unitData[this.occupancy[sx][sy]][14] == 0)) this.unitData[unit][14] = 0;
                            }
                        }
                    }
                    // Column 15 rises by 1 per moving frame up to column 16 and falls by 1 while
                    // still. It raises the health bar.
                    if ((moved == 0) && (this.unitData[unit][15] > 0)) this.unitData[unit][15]--;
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
}
