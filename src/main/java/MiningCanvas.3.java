import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MiningCanvas
        extends FullCanvas
        implements Runnable {

    // State
    public boolean paused = false;

    // Resources

    private Image frameImage;
    private Image backImage;
    private InputStream dataStream;

    // Particles: start x, start y, target x, target y, step, step count
    private short[][] gridItems;

    // Text
    private String[] menuItems;
    private String measureText;

    // Layout
    private int screenWidth;
    private int screenHeight;

    // Map
    private int mapWidth;
    private int mapHeight;

    // Cursors / navigation
    private int cursorCol2;
    private int cursorRow;
    private int lineIndex;

    // Offsets
    private int offsetX;
    private int offsetY;
    private int compactOffset;

    // Misc
    public boolean initialized;
    private boolean compact;
    private byte fittingChars;

    // Frames left in the flicker animation of the side image
    private int mapCellCount;

    // Menu
    private int menuScroll2;
    private int rowIndex;
    private int highlightRow;
    private int rowTotal;
    private int listRows;

    // Fonts
    private Font font;

    // Metrics
    private int cellWidth;
    private int cellWidth2;
    private int cellHeight;
    private int viewCols;
    private int viewRows;
    private int scrollX;
    private int scrollY;
    private int lineHeight;
    private int menuColumns;
    private int cellSize;
    private int bottomMargin;

    // Integrity keys, each compared against the matching GuardTable entry
    public static int integrityCode0 = 0xe080;
    public static int drawGuard = 23163;
    public static int guardValue = 14681;
    public static int buildKey = 59613;
    public static int dragKey = 1337;

    protected void pointerDragged(int x, int y) {
        // Each handler returns at once unless its key matches the GuardTable entry, and does
        // nothing further.
        if (dragKey != GuardTable.keys[4]) return;
    }

    protected void pointerPressed(int x, int y1) {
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
            if (mapCellCount == 0) {
                if (rowIndex < rowTotal - 3) {
                    // The frame image is a vertical strip of 32-pixel frames, and the y offset
                    // picks which one shows through the 32-pixel clip.
                    g.drawImage(frameImage, 7, 23 - randomInt(2) * 32, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(frameImage, 7, -9, Graphics.TOP | Graphics.LEFT);
                }
                if (randomInt(20) == 0) {
                    // A 1 in 20 chance per frame starts a flicker lasting 2 to 6 frames.
                    mapCellCount = 2 + randomInt(5);
                }
            }
            if (mapCellCount > 0) {
                mapCellCount--;
                g.drawImage(frameImage, 7, 23 - 64 - (mapCellCount % 3) * 32, Graphics.TOP | Graphics.LEFT);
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
        // Assumes gridItems holds at least 100 rows of six entries each.
        for (int i = 0; i < 100; i++) {
            // Step 0 marks an unused slot; both unused and finished particles are waiting for
            // respawn and are not drawn.
            if (gridItems[i][4] == 0 || gridItems[i][4] >= gridItems[i][5]) {
                // Respawn at most five finished particles per frame on a random screen edge
                int side = randomInt(4);
                if (j < 5) {
                    j++;
                    if (side == 0) {
                        gridItems[i][0] = 0;
                        gridItems[i][1] = (short) randomInt(screenHeight);
                        gridItems[i][2] = (short) (screenWidth / 2);
                        gridItems[i][3] = (short) (screenHeight / 2);
                    }
                    if (side == 1) {
                        gridItems[i][0] = (short) screenWidth;
                        gridItems[i][1] = (short) randomInt(screenHeight);
                        gridItems[i][2] = (short) (screenWidth / 2);
                        gridItems[i][3] = (short) (screenHeight / 2);
                    }
                    if (side == 2) {
                        gridItems[i][0] = (short) randomInt(screenWidth);
                        gridItems[i][1] = 0;
                        gridItems[i][2] = (short) (screenWidth / 2);
                        gridItems[i][3] = (short) (screenHeight / 2);
                    }
                    if (side == 3) {
                        gridItems[i][0] = (short) randomInt(screenWidth);
                        gridItems[i][1] = (short) screenHeight;
                        gridItems[i][2] = (short) (screenWidth / 2);
                        gridItems[i][3] = (short) (screenHeight / 2);
                    }
                    gridItems[i][4] = 1;
                    // Step counts of 30 to 49 keep the divisor above zero.
                    gridItems[i][5] = (short) (randomInt(20) + 30);
                }
            } else {
                gridItems[i][4]++;
                // In the second half a particle advances two steps per frame, so it speeds up
                // toward the edge.
                if (gridItems[i][4] > gridItems[i][5] / 2) gridItems[i][4]++;
                // Clamp keeps step at or below count so the blend weight never goes negative and
                // the grey never exceeds 254.
                if (gridItems[i][4] > gridItems[i][5]) gridItems[i][4] = gridItems[i][5];
                // Linear blend from target (step near 0) toward start (step = count). For start x
                // 0, target 120, count 40 and step 10, that gives (0*10 + 120*30)/40 = 90, so
                // particles travel from the centre out to the edge.
                int tx = (gridItems[i][0] * gridItems[i][4] + gridItems[i][2] * (gridItems[i][5] - gridItems[i][4])) / gridItems[i][5];
                int ty = (gridItems[i][1] * gridItems[i][4] + gridItems[i][3] * (gridItems[i][5] - gridItems[i][4])) / gridItems[i][5];
                // Grey brightens with progress, from about 130 up to 254 when step equals count.
                int cc = gridItems[i][4] * 127 / gridItems[i][5] + 127;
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
        cellWidth2 = screenWidth / 34;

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
        cursorCol2 = 2;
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
        menuScroll2 = 0;
        measureText = "";

    }

}
