import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that owns all game state. renderScreen draws the current gameState and,
 * during play, also advances the mission.
 */
public class MiningCanvas extends FullCanvas implements Runnable {
   public int frameCount = 0;
   public boolean paused = false;
   public static Player music;
   public boolean dirty;
   public boolean initialized;
   public boolean altSkin;
   public int menuIndex;
   public Image backgroundImage2;
   public Image iconSheet;
   public boolean musicOn;
   public boolean finished;
   private final LocalizedStrings textBank;
   private Image arrowSprite;
   private Image background;
   private Image buffer;
   private Image backImage;
   private Image enemyImage;
   private Image buildingsImageA;
   private Image buildingsImageB;
   private Image effectImage;
   private Image[][] pieceImages;
   private Image frameImage;
   private int[] messageArgs;
   private byte currentIndex;
   private int rowIndex;
   private int targetRow;
   private int lineIndex;
   private Image cardSprite;
   private Image backgroundImage;
   /**
    * Each row holds an anchor column, an anchor row and a value. Only the first healthBarCount
    * rows are drawn.
    */
   private byte[][] healthBars;
   private int healthBarCount;
   private byte[][] tiles;
   private byte[][] hazards;
   /**
    * Slots 1..49 are used and slot 0 is never drawn. Index 0 is the type (0 or less means empty),
    * 4 and 5 are the cell, 7 is the remaining move steps, 10 and 11 are the direction, 2 is the
    * moving flag, and 15 is the lift.
    */
   private byte[][] unitData;
   private byte[][] buildingData;
   private byte[][] towerCosts;
   private byte[][] buildCostTable;
   private byte[] cellBusy;
   private byte[][] itemTable;
   private int cursorCol;
   private int cursorPage;
   private int cellWidth2;
   /**
    * Values used in renderScreen: 1 and 9 menu, 2 play, 3 result, 4 and 5 mission selection, 6
    * scroller, 444 help and 555 about.
    */
   private int gameState;
   private int actionPhase;
   private int panelWidth;
   private int screenHeight;
   private int screenWidth;
   private int cellHeight;
   private int cellWidth;
   private int viewCols;
   private int viewRows;
   private int cursorCol2;
   private int cursorRow;
   private int mapWidth;
   private int mapHeight;
   private int scrollX;
   private int scrollY;
   private int offsetX;
   private int offsetY;
   private int lineHeight;
   private int energy;
   private int maxEnergy;
   private int score;
   private int maxScore;
   private int resourcesLeft;
   private int level;
   private int messageTimer;
   private int comboFlag;
   private int lastScore;
   private int lastTouchX;
   private int idleCount;
   private Font font;
   public static int guardValue = 14681;

   /**
    * Drawing and game logic share this method. In state 2 each repaint runs one full simulation
    * tick: targets, units, actors, grid and energy drain. Skipping a repaint therefore pauses the
    * mission, and repainting twice advances it twice.
    */
   public void renderScreen(Graphics graphics) {
      // Nothing below runs unless guardValue equals GuardTable.values[2]. On a mismatch the frame
      // is left undrawn and no game state advances.
      if (guardValue != GuardTable.values[2]) {
         return;
      }
      // The help and about pages are drawn here. Settings from these pages (black fill, small
      // plain font, white) persist into the rest of the frame.
      if (this.gameState == 444) {
         // 64, 0 and 8 select a proportional, plain, small font.
         graphics.setFont(Font.getFont(64, 0, 8));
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
         // Anchor 24 is TOP|RIGHT, so the label ends at the right edge.
         graphics.drawString("返回", this.screenWidth, this.screenHeight - 20, 24);
      } else if (this.gameState == 555) {
         graphics.setFont(Font.getFont(64, 0, 8));
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.screenWidth, 320);
         graphics.setColor(255, 255, 255);
         graphics.drawString("关于", this.screenWidth / 2, 1, 17);
         graphics.drawString("示例工作室", 4, 20, 0);
         graphics.drawString("", 4, 36, 0);
         graphics.drawString("客服电话", 4, 52, 0);
         graphics.drawString("4000000000", 4, 70, 0);
         graphics.drawString("客服邮箱", 4, 86, 0);
         graphics.drawString("service@studio", 4, 102, 0);
         graphics.drawString(".example", 4, 118, 0);
         graphics.drawString("", 4, 132, 0);
         graphics.drawString("返回", this.screenWidth, this.screenHeight - 20, 24);
      }

      // initLayout runs on every frame in which screenHeight is not 319.
      if (this.screenHeight != 319) {
         this.initLayout();
      }

      if (this.gameState == 2 || this.gameState == 3 || this.gameState == 6) {
         // setColor(int) takes packed RGB, so 200 is a dark blue and not grey.
         graphics.setColor(200);
         graphics.fillRect(0, 0, this.screenWidth, 320);
         int halfCols = (this.viewCols + 1) / 2;
         int halfRows = (this.viewRows + 1) / 2;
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
                        20
                     );
                  }

                  if (cell == 6) {
                     graphics.drawImage(
                        this.pieceImages[3][1],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 7) {
                     graphics.drawImage(
                        this.pieceImages[3][2],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 8) {
                     graphics.drawImage(
                        this.pieceImages[3][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 10) {
                     graphics.drawImage(
                        this.pieceImages[0][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 11) {
                     graphics.drawImage(
                        this.pieceImages[1][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 12 || cell == 13) {
                     graphics.drawImage(
                        this.pieceImages[2][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 20) {
                     graphics.drawImage(
                        this.pieceImages[0][0],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 21) {
                     graphics.drawImage(
                        this.pieceImages[4][0],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 22) {
                     graphics.drawImage(
                        this.pieceImages[1][0],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 23) {
                     graphics.drawImage(
                        this.pieceImages[0][2],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 24) {
                     graphics.drawImage(
                        this.pieceImages[4][2],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 25) {
                     graphics.drawImage(
                        this.pieceImages[5][1],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 26) {
                     graphics.drawImage(
                        this.pieceImages[5][2],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 27) {
                     graphics.drawImage(
                        this.pieceImages[2][1],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 28) {
                     graphics.drawImage(
                        this.pieceImages[4][1],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 29) {
                     graphics.drawImage(
                        this.pieceImages[5][0],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 30) {
                     graphics.drawImage(
                        this.pieceImages[2][0],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 31) {
                     graphics.drawImage(
                        this.pieceImages[1][2],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 32) {
                     graphics.drawImage(
                        this.pieceImages[0][1],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 33) {
                     graphics.drawImage(
                        this.pieceImages[4][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 34) {
                     graphics.drawImage(
                        this.pieceImages[5][3],
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }
               }
            }
         }

         // buildings: each cell shows its slice of a larger sprite sheet
         for(byte col = 0; col < this.viewCols; ++col) {
            for(byte row = 0; row < this.viewRows; ++row) {
               byte cell = this.hazards[col + this.scrollX][row + this.scrollY];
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
                        20
                     );
                  }

                  if (cell == 5 || cell == 15 || cell == 25) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 16,
                        20
                     );
                  }

                  if (cell == 6 || cell == 16 || cell == 26) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY - 16,
                        20
                     );
                  }

                  if (cell == 1) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 2) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 3) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 31) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY - 32,
                        20
                     );
                  }

                  if (cell == 32) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY - 48,
                        20
                     );
                  }

                  if (cell == 33) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY - 64,
                        20
                     );
                  }

                  if (cell == 41) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 48,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 42) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 48,
                        row * this.cellHeight + this.offsetY - 16,
                        20
                     );
                  }

                  if (cell == 11) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 32,
                        20
                     );
                  }

                  if (cell == 12) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY - 32,
                        20
                     );
                  }

                  if (cell == 13) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 48,
                        row * this.cellHeight + this.offsetY - 32,
                        20
                     );
                  }

                  if (cell == 21) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 48,
                        20
                     );
                  }

                  if (cell == 22) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY - 48,
                        20
                     );
                  }

                  if (cell == 23) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 48,
                        row * this.cellHeight + this.offsetY - 48,
                        20
                     );
                  }

                  if (cell == 46) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 64,
                        20
                     );
                  }

                  if (cell == 47) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 64,
                        20
                     );
                  }

                  if (cell == 48) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY - 64,
                        20
                     );
                  }

                  if (cell == 49) {
                     graphics.drawImage(
                        this.buildingsImageA,
                        col * this.cellWidth + this.offsetX - 48,
                        row * this.cellHeight + this.offsetY - 64,
                        20
                     );
                  }

                  if (cell == 101) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 102) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 103) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX,
                        row * this.cellHeight + this.offsetY - 16,
                        20
                     );
                  }

                  if (cell == 104) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX - 16,
                        row * this.cellHeight + this.offsetY - 16,
                        20
                     );
                  }

                  if (cell == 106) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY,
                        20
                     );
                  }

                  if (cell == 107) {
                     graphics.drawImage(
                        this.buildingsImageB,
                        col * this.cellWidth + this.offsetX - 32,
                        row * this.cellHeight + this.offsetY - 16,
                        20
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
            byte type = this.unitData[unit][0];
            if (type > 0) {
               byte unitX = this.unitData[unit][4];
               byte unitY = this.unitData[unit][5];
               if (unitX >= this.scrollX
                  && unitY >= this.scrollY
                  && unitX < this.scrollX + this.viewCols
                  && unitY < this.scrollY + this.viewRows) {
                  // The pixel offset while moving is dir * (T - remaining) * cellSize / T, where T
                  // = towerCosts[type][1] and remaining = unitData[7]. For example, dir 1, T 8,
                  // remaining 6 and cellWidth 16 give 1*2*16/8 = 4 px. T must be non-zero for
                  // every type that appears.
                  int offX = this.unitData[unit][10]
                     * (this.towerCosts[this.unitData[unit][0]][1] - this.unitData[unit][7])
                     * this.cellWidth
                     / this.towerCosts[this.unitData[unit][0]][1];
                  int offY = this.unitData[unit][11]
                     * (this.towerCosts[this.unitData[unit][0]][1] - this.unitData[unit][7])
                     * this.cellHeight
                     / this.towerCosts[this.unitData[unit][0]][1];
                  // unitData[15] raises the sprite above its shadow. The shadow lines below stay
                  // at the cell's ground position.
                  byte lift = this.unitData[unit][15];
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
                  if (this.unitData[unit][11] > 0) {
                     frame = 0;
                  }

                  if (this.unitData[unit][11] < 0) {
                     frame = 2;
                  }

                  if (this.unitData[unit][10] > 0) {
                     frame = 4;
                  }

                  if (this.unitData[unit][10] < 0) {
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
                     // facing. A unit whose unitData[2] is 0 is drawn in frame 0 regardless of
                     // facing.
                     frame += (byte)(this.unitData[unit][7] % 2);
                     if (this.unitData[unit][2] == 0) {
                        frame = 0;
                     }

                     // Sheets are vertical strips of frames one cell high. Drawing them shifted up
                     // by frame * cellHeight brings the wanted frame into the 16x16 clip.
                     graphics.drawImage(
                        this.arrowSprite,
                        (unitX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - frame * this.cellHeight
                           + this.offsetY,
                        20
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }

                  if (type == 2) {
                     byte animFrame = (byte)(this.unitData[unit][7] % 2);
                     // Type 2 only has the two vertical facings. Horizontal facings fall back to
                     // row 0, and only that row animates. The -16 x shift selects the sheet's
                     // second column.
                     if (frame > 2) {
                        frame = 0;
                     }

                     if (frame == 0) {
                        frame += animFrame;
                     }

                     if (this.unitData[unit][2] == 0) {
                        frame = 0;
                     }

                     graphics.drawImage(
                        this.background,
                        (unitX - this.scrollX) * this.cellWidth + offX - 16 + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - frame * this.cellHeight
                           + this.offsetY,
                        20
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }

                  if (type == 3) {
                     frame += (byte)(this.unitData[unit][7] % 2);
                     if (this.unitData[unit][2] == 0) {
                        frame = 0;
                     }

                     graphics.drawImage(
                        this.buffer,
                        (unitX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - frame * this.cellHeight
                           + this.offsetY,
                        20
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }

                  if (type == 4) {
                     // Type 4 uses one frame per facing (frame / 2 gives 0..3) and has no step
                     // animation.
                     byte animFrame = (byte)(frame / 2);
                     if (this.unitData[unit][2] == 0) {
                        animFrame = 0;
                     }

                     graphics.drawImage(
                        this.backImage,
                        (unitX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - animFrame * this.cellHeight
                           + this.offsetY,
                        20
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }

                  if (type == 9) {
                     // Types 9 and 10 ignore facing and cycle three frames. The x shift of 0 or
                     // -32 chooses the first or third column of the same sheet.
                     byte animFrame = (byte)(this.unitData[unit][7] % 3);
                     if (this.unitData[unit][2] == 0) {
                        animFrame = 0;
                     }

                     graphics.drawImage(
                        this.background,
                        (unitX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - animFrame * this.cellHeight
                           + this.offsetY,
                        20
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }

                  if (type == 10) {
                     byte animFrame = (byte)(this.unitData[unit][7] % 3);
                     if (this.unitData[unit][2] == 0) {
                        animFrame = 0;
                     }

                     graphics.drawImage(
                        this.background,
                        (unitX - this.scrollX) * this.cellWidth + offX - 32 + this.offsetX,
                        (unitY - this.scrollY) * this.cellHeight + drawY
                           - animFrame * this.cellHeight
                           + this.offsetY,
                        20
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }
               }
            }
         }

         // enemies
         for(byte enemy = 1; enemy < 50; ++enemy) {
            byte type = this.buildingData[enemy][0];
            // An entry is drawn only when its type is positive and buildingData[1] is not
            // negative.
            if (type > 0 && this.buildingData[enemy][1] >= 0) {
               byte posX = this.buildingData[enemy][4];
               byte posY = this.buildingData[enemy][5];
               if (posX >= this.scrollX
                  && posY >= this.scrollY
                  && posX < this.scrollX + this.viewCols
                  && posY < this.scrollY + this.viewRows) {
                  // Same interpolation as for player units, with T taken from
                  // buildCostTable[type][1], which must be non-zero.
                  int offX = this.buildingData[enemy][10]
                     * (this.buildCostTable[this.buildingData[enemy][0]][1] - this.buildingData[enemy][7])
                     * this.cellWidth
                     / this.buildCostTable[this.buildingData[enemy][0]][1];
                  int offY = this.buildingData[enemy][11]
                     * (this.buildCostTable[this.buildingData[enemy][0]][1] - this.buildingData[enemy][7])
                     * this.cellHeight
                     / this.buildCostTable[this.buildingData[enemy][0]][1];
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
                  int drawY = offY - this.buildingData[enemy][15];
                  // remaining % 4 picks one of four stacked 16 px frames. A stationary entry
                  // (buildingData[2] == 0) shows the top frame.
                  byte frame = (byte)(this.buildingData[enemy][7] % 4);
                  if (type == 1) {
                     graphics.clipRect(
                        (posX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                        (posY - this.scrollY) * this.cellHeight + drawY + this.offsetY,
                        16,
                        16
                     );
                     if (this.buildingData[enemy][2] == 0) {
                        graphics.drawImage(
                           this.enemyImage,
                           (posX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                           (posY - this.scrollY) * this.cellHeight + drawY + this.offsetY,
                           20
                        );
                     } else {
                        graphics.drawImage(
                           this.enemyImage,
                           (posX - this.scrollX) * this.cellWidth + offX + this.offsetX,
                           (posY - this.scrollY) * this.cellHeight + drawY
                              - frame * 16
                              + this.offsetY,
                           20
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
                        20
                     );
                     graphics.setClip(0, 0, this.screenWidth, 320);
                  }
               }
            }
         }

         for(byte bar = 0; bar < this.healthBarCount; ++bar) {
            // The upper bounds use <=, and the bar is placed one cell left and up of its anchor.
            // Anchors one cell past the view edge still get a bar.
            if (this.healthBars[bar][0] >= this.scrollX
               && this.healthBars[bar][0] <= this.scrollX + this.viewCols
               && this.healthBars[bar][1] >= this.scrollY
               && this.healthBars[bar][1] <= this.scrollY + this.viewRows) {
               graphics.setColor(0, 127, 0);
               // Layers: a dark 49x9 shadow offset by one pixel, a 48x8 green base, then a red
               // fill.
               graphics.fillRect(
                  (this.healthBars[bar][0] - 1 - this.scrollX) * this.cellWidth + 1 + this.offsetX,
                  (this.healthBars[bar][1] - this.scrollY - 1) * this.cellHeight + 3 + 1 + this.offsetY,
                  49,
                  9
               );
               graphics.setColor(0, 255, 0);
               graphics.fillRect(
                  (this.healthBars[bar][0] - 1 - this.scrollX) * this.cellWidth + this.offsetX,
                  (this.healthBars[bar][1] - this.scrollY - 1) * this.cellHeight + 3 + this.offsetY,
                  48,
                  8
               );
               graphics.setColor(255, 0, 0);
               // The red width is value * -46 / 100. It is positive only for negative stored
               // values, for example -50 gives 23 px. For positive values the width is negative,
               // and MIDP fillRect draws nothing.
               graphics.fillRect(
                  (this.healthBars[bar][0] - 1 - this.scrollX) * this.cellWidth + 1 + this.offsetX,
                  (this.healthBars[bar][1] - this.scrollY - 1) * this.cellHeight + 4 + this.offsetY,
                  this.healthBars[bar][2] * -46 / 100,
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
                  this.cursorCol2 * this.cellWidth + this.offsetX,
                  this.cursorRow * this.cellHeight + this.offsetY,
                  this.cellWidth,
                  this.cellHeight
               );
            }

            if (this.actionPhase == 2 || this.actionPhase == 4) {
               graphics.drawRect(
                  this.cursorCol2 * this.cellWidth + this.offsetX - this.cellWidth,
                  this.cursorRow * this.cellHeight + this.offsetY - this.cellHeight,
                  this.cellWidth * 3,
                  this.cellHeight * 3
               );
            }

            if (this.actionPhase == 3 || this.actionPhase == 5) {
               graphics.drawRect(
                  this.cursorCol2 * this.cellWidth + this.offsetX - this.cellWidth * 2,
                  this.cursorRow * this.cellHeight + this.offsetY - this.cellHeight * 2,
                  this.cellWidth * 5,
                  this.cellHeight * 5
               );
            }
         }

         graphics.clipRect(2, 2, 16, 16);
         graphics.drawImage(this.effectImage, -14, -14, 20);
         graphics.setClip(0, 0, this.screenWidth, 320);
         graphics.clipRect(this.screenWidth / 2, 2, 16, 16);
         graphics.drawImage(this.effectImage, this.screenWidth / 2 - 16, -30, 20);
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
         // The score turns light green only when it is strictly above resourcesLeft.
         if (this.score > this.resourcesLeft) {
            graphics.setColor(127, 255, 127);
         } else {
            graphics.setColor(255, 255, 255);
         }

         // Drawing the same text at y 4 and 5 thickens it by one pixel.
         graphics.drawString(formatNumber(this.score), this.cellWidth + 3, 4, 20);
         graphics.drawString(formatNumber(this.score), this.cellWidth + 3, 5, 20);
         // The mission banner runs while messageTimer is 1..39. It only appears in play and with
         // level above 0, so the string index 500 + level - 1 is at least 500.
         if (this.messageTimer < 40
            && this.messageTimer > 0
            && this.level > 0
            && this.gameState == 2) {
            // The blue channel alternates between 0 and 255 each tick, so the sliding caption
            // flickers between yellow and white. It moves 8 px per tick from x = t*8 - 100.
            graphics.setColor(255, 255, 255 * (this.messageTimer % 2));
            graphics.drawString(this.textBank.getString(162), this.messageTimer * 8 - 100, 20, 20);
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
               this.textBank.getString(500 + this.level - 1),
               (this.screenWidth - this.font.stringWidth(this.textBank.getString(500 + this.level - 1)))
                  / 2,
               this.screenHeight / 2 - this.lineHeight,
               20
            );
            graphics.drawString(
               this.textBank.getString(160),
               (this.screenWidth - this.font.stringWidth(this.textBank.getString(160))) / 2,
               this.screenHeight / 2 + 2,
               20
            );
            graphics.drawString(
               formatNumber(this.resourcesLeft) + " " + this.textBank.getString(161),
               (this.screenWidth
                     - this.font.stringWidth(
                        formatNumber(this.resourcesLeft) + " " + this.textBank.getString(161)
                     ))
                  / 2,
               this.screenHeight / 2 + this.lineHeight + 2,
               20
            );
         }

         if (this.gameState == 6) {
            // The scroller advances one pixel per frame and one text row every lineHeight pixels.
            // It stops three rows short of targetRow.
            if (this.targetRow - 3 > this.rowIndex) {
               ++this.lineIndex;
            }

            if (this.lineIndex >= this.lineHeight) {
               this.lineIndex = 0;
               ++this.rowIndex;
            }

            // scroll the view toward the cell encoded as 100 + y * 50 + x
            if (this.messageArgs[this.currentIndex] >= 100) {
               if (this.scrollX + this.viewCols < this.mapWidth
                  && this.scrollX
                     < (this.messageArgs[this.currentIndex] - 100) % 50) {
                  ++this.scrollX;
               }

               if (this.scrollX > 0
                  && this.scrollX
                     > (this.messageArgs[this.currentIndex] - 100) % 50) {
                  --this.scrollX;
               }

               if (this.scrollY + this.viewRows < this.mapHeight
                  && this.scrollY
                     < (this.messageArgs[this.currentIndex] - 100) / 50) {
                  ++this.scrollY;
               }

               if (this.scrollY > 0
                  && this.scrollY
                     > (this.messageArgs[this.currentIndex] - 100) / 50) {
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
            // lastScore and lastTouchX take score before and after updateActors. Equal values mean
            // updateActors added nothing this tick, which is what idleCount counts.
            this.lastScore = this.score;
            this.updateActors(graphics);
            this.lastTouchX = this.score;
            this.renderEntities(graphics);
            this.updateGrid();
            // Energy drain per tick is 1 normally and 20 when comboFlag is 1. Once idleCount
            // passes 20 it is 270, because idleCount is never reset here. For example, 1000 energy
            // lasts 50 ticks at 20 per tick.
            --this.energy;
            if (this.comboFlag == 1) {
               this.energy -= 19;
               if (this.lastScore == this.lastTouchX) {
                  ++this.idleCount;
               }

               if (this.idleCount > 20) {
                  this.energy -= 250;
               }
            }

            ++this.messageTimer;
            // The cap on score is applied after all of this tick's updates, so the win test below
            // never sees more than maxScore.
            if (this.score > this.maxScore) {
               this.score = this.maxScore;
            }

            // The win check comes before the loss check. A tick that ends at exactly 0 energy with
            // the target reached counts as a win (panelWidth 100). The loss (panelWidth 101) needs
            // energy at or below 0 and score still short. For the same values the two conditions
            // exclude each other.
            if (this.energy >= 0 && this.score >= this.resourcesLeft) {
               this.gameState = 3;
               this.panelWidth = 100;
               this.reset();
            }

            if (this.energy <= 0 && this.score < this.resourcesLeft) {
               this.gameState = 3;
               this.panelWidth = 101;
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
            17
         );
      }

      // mission selection
      if (this.gameState == 4 || this.gameState == 5) {
         graphics.setColor(200);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         int total = 0;
         int step = 1;

         for(int i = 0; i <= 8; ++i) {
            total += this.cellBusy[i];
         }

         // Slot 9 is marked 2 until slots 0..8 sum to at least 9, for example all nine set to 1.
         // After that it is cleared to 0.
         if (total < 9) {
            this.cellBusy[9] = 2;
         } else {
            this.cellBusy[9] = 0;
         }

         int start = 0;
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
            20
         );
         // cursorCol is 1-based (the cursor box is at (cursorCol-1)*34), and the mission name
         // index is 500 + cursorCol + cursorPage.
         graphics.drawString(
            this.textBank.getString(500 + this.cursorCol + this.cursorPage),
            (
                  this.screenWidth
                     - this.font.stringWidth(
                        this.textBank.getString(500 + this.cursorCol + this.cursorPage)
                     )
               )
               / 2,
            16 + rowSpace,
            20
         );
         int iconY = 16 + this.lineHeight + rowSpace * 2 + rowSpace / 2 - 2;
         // Icons sit on a 34 px pitch, with the row of cellWidth2 slots centred. Only slots
         // 1..cellWidth2-1 are drawn.
         int iconX = (this.screenWidth - this.cellWidth2 * 34) / 2;

         for(int slot = 1; slot < this.cellWidth2; ++slot) {
            graphics.clipRect((slot - 1) * 34 + iconX, iconY - 2, 32, 30);
            // itemTable[...][0] picks the 32 px column of the card sheet, counting from 1.
            graphics.drawImage(
               this.cardSprite,
               (slot - 1) * 34
                  + iconX
                  + 1
                  - (this.itemTable[this.cursorPage + slot][0] - 1) * 32,
               iconY - 2,
               20
            );
            graphics.setClip(0, 0, this.screenWidth, 320);
            // A state of 1 draws a red cross over the icon and a state of 2 draws a white cross.
            // Other values draw no mark.
            if (this.cellBusy[this.cursorPage + slot] == 1) {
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

            if (this.cellBusy[this.cursorPage + slot] == 2) {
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
         graphics.drawRect((this.cursorCol - 1) * 34 + iconX, iconY - 4, 34, 33);
         if (showStats == 1) {
            // For example, screenWidth 240 gives x = 25 and a bar span of 240-58-50 = 132 px.
            int x = 2 + (this.screenWidth - 100) / 6;
            int y = 16 + this.lineHeight + rowSpace * 3 + rowSpace / 2 + 32;
            graphics.setColor(255, 255, 255);
            graphics.drawString(this.textBank.getString(80), x + 2, y, 20);

            for(int n = 0; n <= 2; ++n) {
               graphics.clipRect(x + n * 16, y + 16, 16, 16);
               graphics.drawImage(this.enemyImage, x + n * 16, y + 16, 20);
               graphics.setClip(0, 0, this.screenWidth, 320);
               graphics.clipRect(x + n * 16, y + 32, 16, 16);
               graphics.drawImage(this.effectImage, x + n * 16 - 16, y + 32 - 16, 20);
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
               this.itemTable[this.cursorCol + this.cursorPage][1]
                  * (this.screenWidth - 58 - 2 * x)
                  / 25,
               this.cellHeight - 4
            );
            graphics.fillRect(
               57 + x,
               y + 1 + this.cellHeight,
               this.itemTable[this.cursorCol + this.cursorPage][2]
                  * (this.screenWidth - 58 - 2 * x)
                  / 80,
               this.cellHeight - 4
            );
            graphics.fillRect(
               57 + x,
               y + 1 + this.cellHeight * 2,
               this.itemTable[this.cursorCol + this.cursorPage][3]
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
            if (this.backgroundImage2 == null) {
               // Both images are loaded once and kept. On IOException the error is only printed,
               // and the field stays null for this frame and the next attempt.
               this.backgroundImage2 = Image.createImage("/imgfont.png");
            }

            if (this.iconSheet == null) {
               this.iconSheet = Image.createImage("/imgjt.png");
            }
         } catch (IOException ex) {
            ex.printStackTrace();
         }

         // Constants 64, 1 and 8 select a proportional, bold, small font.
         graphics.setFont(Font.getFont(64, 1, 8));
         graphics.setClip(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, 320);
         graphics.drawImage(this.backgroundImage, 0, 0, 0);
         if (!this.altSkin) {
            // Labels are 53x13 slices of one strip, chosen by y offset. The music entry shows the
            // slice at 52 when music is on and the one at 39 when it is off. A menuIndex with no
            // case draws no label.
            switch(this.menuIndex) {
               case 0:
                  this.drawAnchored(
                     graphics,
                     this.backgroundImage2,
                     0,
                     0,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     20
                  );
                  break;
               case 1:
                  this.drawAnchored(
                     graphics,
                     this.backgroundImage2,
                     0,
                     13,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     20
                  );
                  break;
               case 2:
                  this.drawAnchored(
                     graphics,
                     this.backgroundImage2,
                     0,
                     26,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     20
                  );
                  break;
               case 3:
                  if (this.musicOn) {
                     this.drawAnchored(
                        graphics,
                        this.backgroundImage2,
                        0,
                        52,
                        53,
                        13,
                        0,
                        (this.screenWidth - 53) / 2,
                        this.screenHeight - 30 - 10,
                        20
                     );
                  } else {
                     this.drawAnchored(
                        graphics,
                        this.backgroundImage2,
                        0,
                        39,
                        53,
                        13,
                        0,
                        (this.screenWidth - 53) / 2,
                        this.screenHeight - 30 - 10,
                        20
                     );
                  }
                  break;
               case 4:
                  this.drawAnchored(
                     graphics,
                     this.backgroundImage2,
                     0,
                     65,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     20
                  );
            }
         } else {
            // The alternate skin inserts an extra first entry (slice 78), so every later entry
            // moves down one index compared with the branch above.
            switch(this.menuIndex) {
               case 0:
                  this.drawAnchored(
                     graphics,
                     this.backgroundImage2,
                     0,
                     78,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     20
                  );
                  break;
               case 1:
                  this.drawAnchored(
                     graphics,
                     this.backgroundImage2,
                     0,
                     0,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     20
                  );
                  break;
               case 2:
                  this.drawAnchored(
                     graphics,
                     this.backgroundImage2,
                     0,
                     13,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     20
                  );
                  break;
               case 3:
                  this.drawAnchored(
                     graphics,
                     this.backgroundImage2,
                     0,
                     26,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     20
                  );
                  break;
               case 4:
                  if (this.musicOn) {
                     this.drawAnchored(
                        graphics,
                        this.backgroundImage2,
                        0,
                        52,
                        53,
                        13,
                        0,
                        (this.screenWidth - 53) / 2,
                        this.screenHeight - 30 - 10,
                        20
                     );
                  } else {
                     this.drawAnchored(
                        graphics,
                        this.backgroundImage2,
                        0,
                        39,
                        53,
                        13,
                        0,
                        (this.screenWidth - 53) / 2,
                        this.screenHeight - 30 - 10,
                        20
                     );
                  }
                  break;
               case 5:
                  this.drawAnchored(
                     graphics,
                     this.backgroundImage2,
                     0,
                     65,
                     53,
                     13,
                     0,
                     (this.screenWidth - 53) / 2,
                     this.screenHeight - 30 - 10,
                     20
                  );
            }
         }

         ++this.frameCount;
         // finished flips on every menu frame, so it alternates even when nothing else changes.
         this.finished = !this.finished;
         // blinking arrows beside the menu entry
         if (this.frameCount % 10 < 5) {
            this.drawAnchored(graphics, this.iconSheet, 0, 0, 8, 13, 0, 81, this.screenHeight - 30 - 10, 20);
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
               20
            );
         }

         if (this.gameState == 9) {
         }
      }
   }
}
