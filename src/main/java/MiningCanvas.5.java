import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class MiningCanvas extends FullCanvas
  implements Runnable
{

  public void drawScreen(Graphics g)
  {
    // integrity guard: draw nothing unless the tag matches the table entry
    if(tag != GuardTable.values[4])
      return;
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, 320);
    boxHeight = 5 * listRowYOffset;
    boxTop = defaultTop;
    boxMargin = 2;
    rowSpacing = defaultRowSpacing;
    if(menuState == 10)
    {
      // maxValue is the index of the last menu item, not a count. Here, two items sit at indices 0
      // and 1.
      maxValue = 1;
      listLabel = textBank.getText(10);
      menuItems[0] = textBank.getText(11);
      menuItems[1] = textBank.getText(12);
    }
    if(menuState == 11)
    {
      maxValue = 6;
      listLabel = textBank.getText(12) + ":";
      menuItems[0] = textBank.getText(20);
      menuItems[1] = textBank.getText(21);
      menuItems[2] = textBank.getText(22);
      menuItems[3] = textBank.getText(23);
      menuItems[4] = textBank.getText(24);
      menuItems[5] = textBank.getText(25);
      menuItems[6] = textBank.getText(9);
    }
    if(menuState == 20)
    {
      maxValue = 4;
      listLabel = textBank.getText(30);
      menuItems[0] = textBank.getText(31);
      menuItems[1] = textBank.getText(32);
      menuItems[2] = textBank.getText(33);
      menuItems[3] = textBank.getText(34);
      menuItems[4] = textBank.getText(9);
    }
    if(menuState == 21)
    {
      maxValue = 0;
      // The shown percentage is the complement of the sixth byte of the current actionHint row.
      listLabel = textBank.getText(8) + (100 - actionHint[index][5]) + "% " + textBank.getText(6);
      menuItems[0] = textBank.getText(9);
    }
    if(menuState == 30)
    {
      maxValue = 2;
      listLabel = textBank.getText(30);
      menuItems[0] = textBank.getText(35);
      menuItems[1] = textBank.getText(36);
      menuItems[2] = textBank.getText(9);
    }
    if(menuState == 31)
    {
      maxValue = 0;
      listLabel = textBank.getText(8) + (100 - actionHint[index][5]) + "% " + textBank.getText(6);
      menuItems[0] = textBank.getText(9);
    }
    if(menuState == 40)
    {
      maxValue = 2;
      listLabel = "Upgrade to:";
      menuItems[0] = textBank.getText(26);
      menuItems[1] = textBank.getText(27);
      menuItems[2] = textBank.getText(9);
    }
    if(menuState == 50)
    {
      maxValue = 0;
      listLabel = textBank.getText(40);
      // The label is chosen from the score before this frame's decrement.
      if(score > 0)
        menuItems[0] = textBank.getText(41);
      if(score == 0)
        menuItems[0] = textBank.getText(42);
      // Both tally steps can run in one call, because the second test sees the score already
      // reduced by the first. For example, 12 drops to 2 and then to 1. While the score is above
      // 11 it falls by 10 per frame, and below that by 1 per frame.
      if(score > 11)
      {
        score -= 10;
        if(resourcesLeft > 0)
          resourcesLeft -= 10;
        // This is checked after the decrement, so resourcesLeft can go negative (5 becomes -5).
        // Credits are paid in that same frame: 10 per step in the fast phase and 100 per step in
        // the slow phase.
        if(resourcesLeft <= 0)
          credits += 10;
      }
      if(score <= 11 && score > 0)
      {
        score -= 1;
        if(resourcesLeft > 0)
          resourcesLeft -= 1;
        if(resourcesLeft <= 0)
          credits += 100;
      }
      g.setColor(255, 255, 255);
      // The anchor 0|0x10|4 is Graphics.TOP|Graphics.LEFT.
      g.drawString(textBank.getText(43) + formatNumber(score), cellSize + 16 + 2, listLabYOffset - compactOffset + 36 + listRowYOffset * 1, 0 | 0x10 | 4);
      g.drawString(textBank.getText(44) + formatNumber(resourcesLeft), cellSize + 16 + 2, listLabYOffset - compactOffset + 36 + listRowYOffset * 2, 0 | 0x10 | 4);
      g.drawString(textBank.getText(45) + formatNumber(credits), cellSize + 16 + 2, listLabYOffset - compactOffset + 36 + listRowYOffset * 3, 0 | 0x10 | 4);
    }
    if(menuState >= 60 && menuState <= 69 && !busy)
    {
      maxValue = 0;
      // Panel height is three rows plus 124 pixels for the grid and label, or 4 pixels more when
      // the screen has room. For example, a row offset of 15 gives 169, or 173 when screenHeight
      // exceeds 173.
      int srch = (listRowYOffset * 3) + 120 + 4;
      if(screenHeight > srch + 4)
        srch = (listRowYOffset * 3) + 120 + 8;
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
      g.drawImage(frameImage1, sx + 2, sy + listRowYOffset, 0 | 0x10 | 4);
      // This draws a 3x3 grid of 50x40 cells, where cell index = column + row*3. An open cell
      // shows its cost, in blue when affordable and red otherwise. A finished cell shows a green
      // bar.
      for(int f = 0; f <= 2; f++)
      {
        for(int r = 0; r <= 2; r++)
          if(levelDone[f + r * 3] == 0)
          {
            if(credits >= levelCosts[f + r * 3])
              g.setColor(0, 0, 255);
            else
              g.setColor(255, 0, 0);
            g.drawString(levelCosts[f + r * 3] + "", sx + 10 + f * 50, sy + r * 40 + 2 + listRowYOffset, 0 | 0x10 | 4);
          } else
          {
            g.setColor(0, 192, 0);
            g.fillRect(sx + 7 + f * 50, sy + r * 40 + 7 + listRowYOffset, 41, 5);
          }

      }

      // For states 60..68, the text ids used are menuState-10 and menuState, so 50..58 pair with
      // 60..68.
      if(menuState >= 60 && menuState <= 68)
        menuItems[0] = textBank.getText(menuState - 10) + " " + textBank.getText(menuState);
      g.setColor(255, 255, 255);
      g.drawString(listLabel, sx + 4, sy, 0 | 0x10 | 4);
      g.drawString(textBank.getText(69), sx + 4, sy + 122 + listRowYOffset, 0 | 0x10 | 4);
      g.setColor(255, 255, 0);
      g.drawString(menuItems[0], sx + 4, (sy + srch) - listRowYOffset - 2, 0 | 0x10 | 4);
      if(menuState <= 68)
      {
        // Since 60 is a multiple of 3, menuState % 3 gives the same column as (menuState-60) % 3.
        // For example, state 64 gives column 1, row 1, which is cell 4.
        int f = menuState % 3;
        int r = (menuState - 60) / 3;
        g.setColor(255, 255, 0);
        g.drawRect(sx + 2 + f * 50, sy + r * 40 + listRowYOffset, 49, 40);
      }
      if(menuState == 69)
      {
        g.setColor(255, 255, 0);
        g.drawRect(sx + 2, sy + 122 + listRowYOffset, 150, listRowYOffset + 2);
      }
    }
    if(menuState >= 60 && menuState <= 68 && busy)
    {
      maxValue = 1;
      listLabel = formatNumber(menuState - 59) + textBank.getText(70) + " (" + formatNumber(credits) + ")";
      menuItems[0] = textBank.getText(75);
      // The band is listRowYOffset*2+5 lines tall and darkens by 2 per line. The colour component
      // stays within 0..120 only while listRowYOffset is at most 28. Beyond that, setColor
      // receives a negative value.
      for(int f = 0; f <= listRowYOffset * 2 + 4; f++)
      {
        if(levelDone[menuState - 60] == 0)
          g.setColor(0, 0, 120 - f * 2);
        else
          g.setColor(0, 120 - f * 2, 0);
        g.drawLine(cellSize + 2, listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + f, (screenWidth - cellSize) + 3, listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + f);
      }

      g.setColor(255, 255, 255);
      if(levelDone[menuState - 60] == 1)
        menuItems[1] = textBank.getText(76);
      else
      if(credits <= levelCosts[menuState - 60])
        menuItems[1] = textBank.getText(77);
      else
        menuItems[1] = textBank.getText(71) + " " + levelCosts[menuState - 60];
      g.setColor(255, 255, 255);
      g.drawString(textBank.getText(menuState - 10), cellSize + 2 + 24, listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + 3, 0 | 0x10 | 4);
      g.drawString(textBank.getText(menuState), cellSize + 2 + 24, listLabYOffset - compactOffset + 32 + listRowYOffset * 3 + 3, 0 | 0x10 | 4);
      // The clip narrows drawing to one 16x16 cell. Each image is shifted so that a single frame
      // of its strip lands inside the cell.
      g.clipRect(cellSize + 6, listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + 6, 16, 16);
      if(menuState == 61)
        g.drawImage(frameImage4, cellSize + 6, (listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + 6) - 64, 0 | 0x10 | 4);
      if(menuState == 62)
        g.drawImage(frameImage4, cellSize + 6, (listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + 6) - 64, 0 | 0x10 | 4);
      if(menuState == 63)
        g.drawImage(frameImage3, (cellSize + 6) - 48, listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + 6, 0 | 0x10 | 4);
      if(menuState == 64)
        g.drawImage(frameImage2, (cellSize + 6) - 16, (listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + 6) - 16, 0 | 0x10 | 4);
      if(menuState == 66)
        g.drawImage(frameImage2, cellSize + 6, (listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + 6) - 16, 0 | 0x10 | 4);
      if(menuState == 67)
        g.drawImage(background, (cellSize + 6) - 16, listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + 6, 0 | 0x10 | 4);
      // This restores the full clip. Without it, everything drawn later in this frame, including
      // the list frame, would be cut to the 16x16 cell.
      g.setClip(0, 0, screenWidth, 320);
    }
    if(menuState == 69 && busy)
    {
      for(int f = 0; f <= listRowYOffset * 2 + 4; f++)
      {
        g.setColor(120 - f * 2, 0, 0);
        g.drawLine(cellSize + 2, listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + f, (screenWidth - cellSize) + 3, listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + f);
      }

      maxValue = 1;
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(9);
      g.setColor(255, 255, 255);
      listLabel = textBank.getText(72);
      g.drawString(textBank.getText(73), cellSize + 2 + 4, listLabYOffset - compactOffset + 32 + listRowYOffset * 2 + 3, 0 | 0x10 | 4);
      g.drawString(textBank.getText(74), cellSize + 2 + 4, listLabYOffset - compactOffset + 32 + listRowYOffset * 3 + 3, 0 | 0x10 | 4);
    } else
    if(menuState == 70)
    {
      maxValue = 1;
      listLabel = textBank.getText(100);
      menuItems[0] = textBank.getText(2);
      menuItems[1] = textBank.getText(2) + " + " + textBank.getText(7);
    }

    if(menuState == 81)
    {
      maxValue = 1;
      listLabel = textBank.getText(102);
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(9);
    }

    if(menuState == 83)
    {
      maxValue = 3;
      listLabel = textBank.getText(105);
      menuItems[0] = textBank.getText(110);
      menuItems[1] = textBank.getText(111);
      menuItems[2] = textBank.getText(112);
      menuItems[3] = textBank.getText(9);
    }

    if(menuState == 84)
    {
      maxValue = 3;
      listLabel = textBank.getText(104);
      menuItems[0] = textBank.getText(9);
      menuItems[1] = textBank.getText(110) + ":" + highScores[0];
      menuItems[2] = textBank.getText(111) + ":" + highScores[1];
      menuItems[3] = textBank.getText(112) + ":" + highScores[2];
    }

    if(menuState == 85)
    {
      maxValue = 2;
      listLabel = textBank.getText(103);
      menuItems[0] = textBank.getText(4);
      menuItems[1] = textBank.getText(5);
      menuItems[2] = textBank.getText(9);
    }

    if(menuState == 90)
    {
      maxValue = 3;
      listLabel = textBank.getText(120);
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(121);
      menuItems[2] = textBank.getText(122);
      menuItems[3] = textBank.getText(7);
    }
    if(menuState == 91 || menuState == 92)
    {
      maxValue = 1;
      listLabel = textBank.getText(15);
      menuItems[0] = textBank.getText(3);
      menuItems[1] = textBank.getText(2);
    }
    if(menuState == 100)
    {
      maxValue = 2;
      listLabel = textBank.getText(123);
      if(level < 10)
        menuItems[0] = textBank.getText(124);
      if(level == 10)
        menuItems[0] = textBank.getText(125);
      menuItems[1] = textBank.getText(126);
      menuItems[2] = textBank.getText(7);
    }
    if(menuState == 101)
    {
      maxValue = 2;
      listLabel = textBank.getText(127);
      menuItems[0] = textBank.getText(126);
      menuItems[1] = textBank.getText(122);
      menuItems[2] = textBank.getText(7);
    }
    if(menuState == 110)
    {
      maxValue = 2;
      listLabel = textBank.getText(150);
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(151);
      menuItems[2] = formatNumber(elapsedTime);
    }
    if(menuState == 112)
    {
      maxValue = 2;
      listLabel = textBank.getText(152);
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(153);
      menuItems[2] = textBank.getText(104) + "!!";
    }
    if(menuState == 111)
    {
      maxValue = 2;
      listLabel = textBank.getText(154);
      menuItems[0] = textBank.getText(42);
      menuItems[1] = textBank.getText(155);
      menuItems[2] = textBank.getText(104) + "...";
    }
    int r;
    // The common list frame is drawn for every state except the level grid (60..69) while it is
    // not busy.
    if(menuState < 60 || menuState > 69 || busy)
    {
      // number of rows shown, capped by what fits
      if(maxValue < visibleRows)
        r = maxValue;
      else
        r = visibleRows - 1;
      g.setColor(40, 40, 40);
      g.fillRect(cellSize + 2, listLabYOffset + 2, (screenWidth - cellSize * 2) + 2, 32 + (r + 1) * listRowYOffset + 2 - compactOffset);
      g.setColor(0, 0, 255);
      g.fillRect(cellSize - 1, listLabYOffset - 1, (screenWidth - cellSize * 2) + 2, 32 + (r + 1) * listRowYOffset + 2 - compactOffset);
      // This draws a bevel from grey 128 up to 240, mirrored top and bottom. The bottom bevel is
      // drawn only when not compact.
      for(int f = 0; f <= 7; f++)
      {
        g.setColor(f * 16 + 128, f * 16 + 128, f * 16 + 128);
        g.drawLine(cellSize, listLabYOffset + f, screenWidth - cellSize, listLabYOffset + f);
        g.drawLine(cellSize, (listLabYOffset + 15) - f, screenWidth - cellSize, (listLabYOffset + 15) - f);
        if(!compact)
        {
          g.drawLine(cellSize, listLabYOffset + f + (r + 1) * listRowYOffset + 16, screenWidth - cellSize, listLabYOffset + f + (r + 1) * listRowYOffset + 16);
          g.drawLine(cellSize, (listLabYOffset + 15) - f + (r + 1) * listRowYOffset + 16, screenWidth - cellSize, (listLabYOffset + 16) - f + (r + 1) * listRowYOffset + 15);
        }
      }

      g.setColor(110, 110, 110);
      g.fillRect(cellSize, listLabYOffset + 16, screenWidth - cellSize * 2, listRowYOffset * (r + 1));
      g.setColor(0, 0, 255);
      // hilighted is relative to the visible window, not to menuItems.
      g.fillRect(cellSize, listLabYOffset + 16 + hilighted * listRowYOffset, screenWidth - cellSize * 2, listRowYOffset - 1);
      g.setColor(255, 255, 255);
      g.fillRect(cellSize + 2, listLabYOffset - 10, screenWidth - cellSize * 2, 20);
      g.setColor(0, 0, 0);
      g.drawString(listLabel, cellSize + 2, listLabYOffset - 10, 0 | 0x10 | 4);
      g.setColor(255, 255, 255);
      // State 70 always draws exactly two rows, whatever r is.
      if(menuState == 70)
      {
        for(int f = 0; f <= 1; f++)
          g.drawString(menuItems[f + listY], cellSize, listLabYOffset + 16 + f * listRowYOffset, 0 | 0x10 | 4);

      } else
      {
        // listY is the scroll offset. menuItems must hold at least listY+r+1 entries.
        for(int f = 0; f <= r; f++)
          g.drawString(menuItems[f + listY], cellSize, listLabYOffset + 16 + f * listRowYOffset, 0 | 0x10 | 4);

      }

    }
  }


  public boolean paused = false;
  public static Player music;
  public boolean flag2;
  public boolean running;
  private final LocalizedStrings textBank;
  private Image frameImage4;
  private Image background;
  private Image frameImage3;
  private Image frameImage2;
  private Image frameImage1;
  private byte actionHint[][];
  private byte levelDone[];
  private int levelCosts[];
  private int maxValue;
  private int index;
  private int menuState;
  private String menuItems[];
  private int screenHeight;
  private int screenWidth;
  private int defaultRowSpacing;
  private int listRowYOffset;
  private int defaultTop;
  private int boxHeight;
  private int boxTop;
  private int boxMargin;
  private int rowSpacing;
  private int score;
  private int resourcesLeft;
  private int credits;
  private int elapsedTime;
  private int highScores[];
  private int level;
  private boolean busy;
  private boolean compact;
  private int compactOffset;
  private int visibleRows;
  private int cellSize;
  private int listLabYOffset;
  private int hilighted;
  private int listY;
  private String listLabel;
  /**
   * This must equal GuardTable.values[4], or drawScreen draws nothing.
   */
  public static int tag = 1337;
}
