import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MiningCanvas extends FullCanvas
    implements Runnable
{
    public boolean finished = false;
    private InputStream dataStream;
    public static Player music;
    public boolean dirty;
    public boolean gameInProgress;
    public int menuIndex;
    public Image backImage;
    public Image backgroundImage;
    public boolean musicOn;
    public boolean initialized;
    private final Mining2MIDlet midlet;
    private Image iconSheet;
    private Image buildingsImage;
    private int difficulty;
    // enemy index per map cell
    private byte[][] enemyMap;
    // tile codes of buildings and enemy bases per map cell
    private byte[][] buildingMap;
    // player buildings: [0] type, [1] x, [2] y, [3] health, [4] state, [5] timer, [6] extra
    private byte[][] buildings;
    // enemy bases: [0] type, [1] x, [2] y, [3] health, [4] spawn countdown, [5] timer, [6] spawn chance
    private byte[][] enemyBases;
    private byte[][] obstacleMap;
    // enemies: [0] type, [1] health
    private byte[][] enemies;
    // [6] holds the price
    private byte[][] towerCosts;
    private byte[] upgradesBought;
    private int[] upgradePrices;
    private byte[] levelsCompleted;
    private int gameState;
    private int submenu;
    private int choice;
    private int selectionTimer;
    private int selectedBuilding;
    private int screen;
    private int screenHeight;
    private int screenWidth;
    private int cellHeight;
    private int cellWidth;
    private int cursorCol;
    private int cursorRow;
    private int mapMaxX;
    private int mapMaxY;
    private int scrollX;
    private int scrollY;
    private int offsetX;
    private int offsetY;
    private int credits;
    private int startCredits;
    private int upgradePoints;
    private int totalScore;
    private int[] highScores;
    private int level;
    private int spawnDelay;
    private int hintMode;
    private int gameMode;
    private boolean pagedMenu;
    private int buildingCount;
    // integrity keys compared against GuardTable
    public static int placementKey = 23163;
    public static int buildKey = 59613;
    public static int constructKey = 41641;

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
        if (screen == 10) {
            if (choice == 0) {
                submenu = 0;
                gameState = 2;
            }
            if (choice == 1) {
                screen = 11;
                reset();
            }
        } else if (screen == 11) {
            if (choice == 0) {
                // The cursor is screen-relative; adding scrollX and scrollY gives the map cell.
                // gameState returns to 2 whether or not anything was built.
                if (credits >= 30) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 1);
                }
                gameState = 2;
            }
            if (choice == 1) {
                if (credits >= 50) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 2);
                }
                gameState = 2;
            }
            if (choice == 2) {
                if (credits >= 25) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 3);
                }
                gameState = 2;
            }
            if (choice == 3) {
                if (credits >= 50) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 4);
                }
                gameState = 2;
            }
            if (choice == 4) {
                if (credits >= 30) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 5);
                }
                gameState = 2;
            }
            if (choice == 5) {
                if (credits >= 40) {
                    placeBuilding(cursorCol + scrollX, cursorRow + scrollY, 6);
                }
                gameState = 2;
            }
            if (choice == 6) {
                submenu = 0;
                gameState = 2;
            }
        }
        if (screen == 20) {
            if (choice < 3) {
                buildingType = (byte) (choice + 1);
            }
            if (choice == 3) {
                buildingType = 9;
            }
            if (choice <= 3) {
                // The new state is written before the price check. It is reset to 0 with timer 111
                // when credits fall short; on success the timer is set to 99. buildingType is 1..3
                // or 9 here (4 or 10 on screen 30), so the < 11 test always passes and towerCosts
                // needs rows up to index 10.
                buildings[selectedBuilding][4] = (byte) buildingType;
                if (buildingType < 11) {
                    if (credits >= towerCosts[buildingType][6]) {
                        credits -= towerCosts[buildingType][6];
                        buildings[selectedBuilding][5] = 99;
                    } else {
                        buildings[selectedBuilding][4] = 0;
                        buildings[selectedBuilding][5] = 111;
                    }
                }
            } else {
                buildings[selectedBuilding][4] = 0;
                buildings[selectedBuilding][5] = 111;
                submenu = 0;
            }
            gameState = 2;
        }
        if (screen == 21) {
            gameState = 2;
        }
        if (screen == 30) {
            if (choice == 0) {
                buildingType = 4;
            }
            if (choice == 1) {
                buildingType = 10;
            }
            if (choice <= 1) {
                buildings[selectedBuilding][4] = (byte) buildingType;
                if (buildingType < 11) {
                    if (credits >= towerCosts[buildingType][6]) {
                        credits -= towerCosts[buildingType][6];
                        buildings[selectedBuilding][5] = 99;
                    } else {
                        buildings[selectedBuilding][4] = 0;
                        buildings[selectedBuilding][5] = 111;
                    }
                }
            } else {
                buildings[selectedBuilding][4] = 0;
                buildings[selectedBuilding][5] = 111;
                submenu = 0;
            }
            gameState = 2;
        }
        if (screen == 31) {
            gameState = 2;
        }
        if (screen == 40) {
            if (choice == 0) {
                buildings[selectedBuilding][6] = 1;
            }
            if (choice == 1) {
                buildings[selectedBuilding][6] = 2;
            }
            gameState = 2;
        }
        if (screen == 50) {
            // The results screen is left only on choice 0 with credits at or below 0. After level
            // 10 it goes to 110 instead of the upgrade pages.
            if (choice == 0 && credits <= 0) {
                screen = 60;
                reset();
                if (level == 10) {
                    screen = 110;
                }
            }
        } else if (screen == 110) {
            // The test is strictly greater, so a score equal to the stored high score does not
            // replace it.
            if (totalScore > highScores[gameMode]) {
                screen = 112;
            } else {
                screen = 111;
            }
        } else if (screen == 111) {
            gameState = 1;
            totalScore = 0;
        } else if (screen == 112) {
            highScores[gameMode] = totalScore;
            saveScore();
            totalScore = 0;
            gameState = 1;
        } else if (screen >= 60 && screen <= 68) {
            // upgrade pages
            if (choice == 0 && pagedMenu) {
                screen++;
                reset();
            }
            if (choice == 0 && !pagedMenu || choice == 1 && pagedMenu) {
                reset();
                selectionTimer = 0;
                if (upgradePoints >= upgradePrices[screen - 60] && upgradesBought[screen - 60] == 0) {
                    upgradesBought[screen - 60] = 1;
                    upgradePoints -= upgradePrices[screen - 60];
                }
            }
        } else if (screen == 69) {
            if (choice == 1 && pagedMenu) {
                screen = 60;
                reset();
            } else if (choice == 0) {
                // level must be at least 1 here, since it indexes levelsCompleted[level - 1].
                levelsCompleted[level - 1] = 1;
                initTables();
                screen = 70;
                reset();
            }
        } else if (screen == 70) {
            // Choice 0 saves and then, not being 1, also sets gameState 4. Choice 1 exits without
            // saving.
            if (choice == 0) {
                saveGame();
            }
            if (choice == 1) {
                stop();
                midlet.exitGame();
            } else {
                gameState = 4;
            }
        }
        if (screen == 100) {
            if (choice == 0) {
                screen = 50;
                // The score gains the credits earned in the level: starting at 100 and ending at
                // 160 adds 60, and ending below the start subtracts.
                totalScore = totalScore + credits - startCredits;
            }
            if (choice == 1) {
                startLevel(level, 0);
                // Setting choice to 5 keeps the later choice tests in this call from matching
                // after the level restarts.
                choice = 5;
            }
            if (choice == 2) {
                stop();
                midlet.exitGame();
            }
        }
        if (screen == 101) {
            if (choice == 0) {
                startLevel(level, 0);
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
        if (screen == 80) {
            // main menu, with an extra first entry while a game is running
            if (!gameInProgress) {
                // The two menu lists must stay in step. With a game in progress every entry moves
                // down one, index 0 resumes and index 5 exits.
                if (menuIndex == 0) {
                    gameMode = 0;
                    gameState = 4;
                    initTables();
                } else if (menuIndex == 1) {
                    gameState = 444;
                    screen = 444;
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
                gameMode = 0;
                gameState = 4;
                initTables();
            } else if (menuIndex == 2) {
                gameState = 444;
                screen = 444;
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
        } else if (screen != 81 && screen != 82) {
            if (screen == 83) {
                // Every choice here clears score, upgrade points and indices 0..10 of
                // upgradesBought and levelsCompleted, including choice 3. Both arrays need at
                // least 11 entries.
                totalScore = 0;
                upgradePoints = 0;
                for (int i = 0; i <= 10; i++) {
                    upgradesBought[i] = 0;
                    levelsCompleted[i] = 0;
                }
                totalScore = 0;
                if (choice == 0) {
                    gameMode = 0;
                    gameState = 4;
                    initTables();
                }
                if (choice == 1) {
                    gameMode = 1;
                    gameState = 4;
                    initTables();
                }
                if (choice == 2) {
                    gameMode = 2;
                    gameState = 4;
                    initTables();
                }
                if (choice == 3) {
                    screen = 82;
                }
                reset();
            } else if (screen == 84) {
                if (choice == 0) {
                    screen = 80;
                }
                reset();
            } else if (screen == 85) {
                if (choice == 0) {
                    difficulty = 1;
                    screen = 80;
                }
                if (choice == 1) {
                    difficulty = 2;
                    screen = 80;
                }
                if (choice == 2) {
                    screen = 80;
                }
                reset();
            } else if (screen == 90) {
                if (choice == 0) {
                    gameState = 2;
                }
                if (choice == 1) {
                    gameState = 2;
                    hintMode = 1;
                }
                if (choice == 2) {
                    screen = 91;
                    reset();
                }
                if (choice == 3) {
                    screen = 92;
                    reset();
                }
            } else if (screen == 91) {
                if (choice == 0) {
                    gameState = 2;
                }
                if (choice == 1) {
                    gameState = 4;
                }
            } else if (screen == 92) {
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
     * otherwise nothing changes and no credits are taken. Credits are deducted here, while the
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
            credits -= 30;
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
            credits -= 50;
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
            // Type 3 is charged towerCosts[5][6] rather than a fixed amount.
            credits -= towerCosts[5][6];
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
            credits -= 50;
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
            credits -= 30;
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
            credits -= 40;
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
                            // The countdown is a byte, so spawnDelay must fit in 127.
                            enemyBases[base][4] = (byte) spawnDelay;
                            byte baseX = enemyBases[base][1];
                            byte baseY = enemyBases[base][2];
                            // spawn on the first free cell of the base
                            if (enemyMap[baseX][baseY] == 0 && obstacleMap[baseX][baseY] == 0) {
                                spawnEnemy(baseX, baseY, spawnType);
                            } else if (enemyMap[baseX - 1][baseY] == 0 && obstacleMap[baseX - 1][baseY] == 0) {
                                spawnEnemy(baseX - 1, baseY, spawnType);
                            } else if (enemyMap[baseX][baseY - 1] == 0 && obstacleMap[baseX][baseY - 1] == 0) {
                                spawnEnemy(baseX, baseY - 1, spawnType);
                            } else if (enemyMap[baseX - 1][baseY - 1] == 0 && obstacleMap[baseX - 1][baseY - 1] == 0) {
                                spawnEnemy(baseX - 1, baseY - 1, spawnType);
                            } else {
                                // All four cells are taken, so this spawn is dropped. The
                                // countdown was already reloaded from spawnDelay. Setting the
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
                        // The search box reaches range cells each way, clipped to 0..mapMaxX and
                        // 0..mapMaxY. Squared distance within range is at most 32, so 9999 means
                        // nothing was found. Ties keep the first cell found, lowest cx then cy.
                        int minX = baseX - range;
                        int maxX = baseX + range;
                        int minY = baseY - range;
                        int maxY = baseY + range;
                        if (minX < 0) {
                            minX = 0;
                        }
                        if (maxX > mapMaxX) {
                            maxX = mapMaxX;
                        }
                        if (minY < 0) {
                            minY = 0;
                        }
                        if (maxY > mapMaxY) {
                            maxY = mapMaxY;
                        }
                        // find the nearest enemy in range
                        int nearestDist = 9999;
                        byte target = 0;
                        int targetX = 0;
                        int targetY = 0;
                        for (int cx = minX; cx <= maxX; cx++) {
                            for (int cy = minY; cy <= maxY; cy++) {
                                if (enemyMap[cx][cy] > 0) {
                                    int dist = (cx - baseX) * (cx - baseX) + (cy - baseY) * (cy - baseY);
                                    if (dist < nearestDist) {
                                        nearestDist = dist;
                                        target = enemyMap[cx][cy];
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
                            // becomes 0 and needs one more shot. Removal clears both the enemies
                            // row and its enemyMap cell.
                            if (enemies[target][1] >= 0) {
                                enemies[target][1] = (byte) (enemies[target][1] - 2);
                                if (enemies[target][1] < 0) {
                                    enemies[target][1] = 0;
                                    enemies[target][0] = 0;
                                    enemyMap[targetX][targetY] = 0;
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
}
