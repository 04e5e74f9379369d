import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MiningCanvas extends FullCanvas implements Runnable {
   public boolean paused = false;
   public Image bgImage;
   public Image logoImage;
   public boolean initialized;
   public boolean shouldUpdate;
   public int loadProgress = 0;
   public boolean altSkin;
   public int menuIndex;
   public Image iconSheet;
   public Image backgroundImage;
   private Image buffer;
   private Image background;
   private int[] messageCodes;
   private byte[] flags;
   private byte messageCount;
   private byte messageTotal;
   private int rowIndex;
   private int rowLimit;
   private int cursorDx;
   private int cursorDy;
   private int cooldownTime;
   private byte[][] occupancy;
   private byte[][] hazards;
   private byte[][] actors;
   private byte[][] enemyData;
   private byte[][] doorMap;
   private byte[][] unitData;
   private byte[] cellBusy;
   private int cursorCol;
   private int cursorPage;
   private int cellWidth2;
   private byte defaultLevel;
   private byte[] eventFlags;
   private int gameState;
   private int actionPhase;
   private int actionCount;
   private int choice;
   private int maxValue;
   private int eventCount;
   private int panelWidth;
   private int screenWidth;
   private int viewCols;
   private int viewRows;
   private int cursorCol2;
   private int cursorRow;
   private int mapWidth;
   private int mapHeight;
   private int scrollX;
   private int scrollY;
   private int level;
   private int comboFlag;
   private boolean busy;
   private int listRows;
   private int highlightRow;
   private int menuScroll2;
   public boolean loaded = false;
   public static int drawGuard = 23163;
   public static int dragKey = 1337;
   public static int guardKeyC = 63842;

   public void paint(Graphics graphics) {
      // integrity check against the guard table
      if (guardKeyC != GuardTable.keys[7]) {
         return;
      }

      // Font face 64 with style 1 and size 8 is proportional, bold and small.
      graphics.setFont(Font.getFont(64, 1, 8));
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

         graphics.setFont(Font.getFont(64, 1, 8));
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
            graphics.setFont(Font.getFont(64, 0, 8));
            graphics.setColor(0);
            // Anchor 17 is HCENTER|TOP, so the text is centred on the screen's midline.
            graphics.drawString("\u8f7d\u5165\u4e2d...", this.screenWidth / 2, 156, 17);
            graphics.setColor(8421504);
            graphics.setFont(Font.getFont(64, 0, 8));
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
            this.panelWidth = 80;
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
      int reserved2 = 0;
      int reserved3 = 0;
      int reserved4 = 0;
      int reserved5 = 0;
      int reserved6 = 0;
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
         // On the map with comboFlag above 1, the right soft key toggles pause. In state 999 it
         // resumes the map.
         if (this.gameState == 2 && this.comboFlag > 1) {
            this.loaded = !this.loaded;
            this.paused = !this.paused;
         } else if (this.gameState == 999 && this.paused) {
            this.paused = false;
            this.gameState = 2;
         }

         if (this.gameState == 444) {
            this.menuIndex = 0;
            this.gameState = 9;
            this.reset();
            this.panelWidth = 80;
         } else if (this.gameState == 555) {
            this.menuIndex = 0;
            this.gameState = 9;
            this.reset();
            this.panelWidth = 80;
         }

         // initialized stays true only while this key is held, because keyReleased clears it.
         this.initialized = true;
         break;
      case -6:
         if (this.paused) {
            return;
         }

         if (this.gameState == 2 && this.comboFlag > 1) {
            this.menuIndex = 0;
            this.altSkin = true;
            this.gameState = 9;
            this.reset();
            this.panelWidth = 80;
            break;
         }

         action = 5;
         break;
      case 9:
      case 55:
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
            // Left and right wrap the menu index over 0–4, or over 0–5 when altSkin is set.
            if (!this.altSkin) {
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
            if (!this.altSkin) {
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
      case 42:
         if (this.paused) {
            return;
         }
         break;
      case 48:
         if (this.paused) {
            return;
         }
         break;
      case 49:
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
      case 50:
         if (this.paused) {
            return;
         }

         this.cursorDy = -1;
         action = 2;
         break;
      case 51:
         if (this.paused) {
            return;
         }

         action = 3;
         break;
      case 52:
         if (this.paused) {
            return;
         }

         this.cursorDx = -1;
         if (!this.altSkin) {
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
      case 53:
         if (this.paused) {
            return;
         }

         action = 5;
         break;
      case 54:
         if (this.paused) {
            return;
         }

         this.cursorDx = 1;
         if (!this.altSkin) {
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
      case 56:
         if (this.paused) {
            return;
         }

         this.cursorDy = 1;
         break;
      case 57:
         if (this.paused) {
            return;
         }
         break;
      }

      int lastKey = keyCode;
      if (this.gameState != 1 && this.gameState != 9) {
         if (this.gameState == 2) {
            // keep the cursor inside the map
            if (this.scrollY + this.cursorRow + this.cursorDy > this.mapHeight) {
               this.cursorDy = 0;
            }

            if (this.scrollY + this.cursorRow + this.cursorDy < 0) {
               this.cursorDy = 0;
            }

            if (this.scrollX + this.cursorCol2 + this.cursorDx > this.mapWidth) {
               this.cursorDx = 0;
            }

            if (this.scrollX + this.cursorCol2 + this.cursorDx < 0) {
               this.cursorDx = 0;
            }

            // The cursor moves inside the view until it reaches an edge. Further steps scroll the
            // view, so scrollX + cursorCol2 is always the map column under the cursor.
            if (this.cursorDx == 1) {
               if (this.cursorCol2 < this.viewCols - 1) {
                  ++this.cursorCol2;
               } else if (this.cursorCol2 == this.viewCols - 1) {
                  ++this.scrollX;
               }

               // Every cursor step sets cooldownTime to 2.
               this.cooldownTime = 2;
            }

            if (this.cursorDx == -1) {
               if (this.cursorCol2 > 0) {
                  --this.cursorCol2;
               } else if (this.cursorCol2 == 0) {
                  --this.scrollX;
               }

               this.cooldownTime = 2;
            }

            if (this.cursorDy == 1) {
               if (this.cursorRow < this.viewRows - 1) {
                  ++this.cursorRow;
               } else if (this.cursorRow == this.viewRows - 1) {
                  ++this.scrollY;
               }

               this.cooldownTime = 2;
            }

            if (this.cursorDy == -1) {
               if (this.cursorRow > 0) {
                  --this.cursorRow;
               } else if (this.cursorRow == 0) {
                  --this.scrollY;
               }

               this.cooldownTime = 2;
            }

            if (action == 5) {
               if (this.actionPhase == 0) {
                  if (this.occupancy[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] > 0) {
                     this.actionCount = this.occupancy[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow];
                     this.actionPhase = 1;
                     // Each hint is shown once: flags[1] for unit types 9–10 and flags[3] for
                     // types 1–8. Setting the flag to 1 stops it from repeating.
                     if (this.flags[1] == 0 && (this.unitData[this.actionCount][0] == 9 || this.unitData[this.actionCount][0] == 10)) {
                        this.flags[1] = 1;
                        this.setMessage(1001);
                        this.gameState = 2;
                        action = 0;
                     }

                     if (this.flags[3] == 0 && this.unitData[this.actionCount][0] > 0 && this.unitData[this.actionCount][0] < 9) {
                        this.flags[3] = 1;
                        this.setMessage(1003);
                        this.gameState = 2;
                        action = 0;
                     }
                  } else if (this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] > 50) {
                     if (this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] > 50 && this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] < 90) {
                        target = 99;

                        // Scans actors 1–40 for one covering the cursor cell, its left and right
                        // neighbours, or the row below. The last match wins, and target stays 99
                        // when none matches. The handlers below act only on target < 99.
                        for(int idx = 1; idx <= 40; ++idx) {
                           if (this.actors[idx][1] == this.cursorCol2 + this.scrollX && this.actors[idx][2] == this.cursorRow + this.scrollY || this.actors[idx][1] == this.cursorCol2 + this.scrollX + 1 && this.actors[idx][2] == this.cursorRow + this.scrollY || this.actors[idx][1] == this.cursorCol2 + this.scrollX - 1 && this.actors[idx][2] == this.cursorRow + this.scrollY || this.actors[idx][1] == this.cursorCol2 + this.scrollX && this.actors[idx][2] == this.cursorRow + this.scrollY + 1 || this.actors[idx][1] == this.cursorCol2 + this.scrollX + 1 && this.actors[idx][2] == this.cursorRow + this.scrollY + 1 || this.actors[idx][1] == this.cursorCol2 + this.scrollX - 1 && this.actors[idx][2] == this.cursorRow + this.scrollY + 1) {
                              target = idx;
                           }
                        }
                     }

                     if (this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] > 90 && this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] < 100) {
                        target = 99;

                        // For hazard values 91–99 only the cursor cell and the cell below are
                        // checked.
                        for(int idx = 1; idx <= 40; ++idx) {
                           if (this.actors[idx][1] == this.cursorCol2 + this.scrollX && this.actors[idx][2] == this.cursorRow + this.scrollY || this.actors[idx][1] == this.cursorCol2 + this.scrollX && this.actors[idx][2] == this.cursorRow + this.scrollY + 1) {
                              target = idx;
                           }
                        }
                     }

                     if (this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] > 50 && this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] < 60 && target < 99) {
                        // An actor above 100 is capped at 100, and its slot 4 takes the current
                        // menu choice. Such an actor opens panel 20, and one already at or below
                        // 100 opens panel 21. The 71–79 block below uses 30/31 in the same way.
                        if (this.actors[target][5] > 100) {
                           this.actors[target][4] = (byte)this.choice;
                           this.actors[target][5] = 100;
                           action = 0;
                           this.gameState = 3;
                           this.reset();
                           this.actionPhase = 0;
                           this.eventCount = target;
                           this.panelWidth = 20;
                        } else if (this.actors[target][5] <= 100) {
                           action = 0;
                           this.gameState = 3;
                           this.reset();
                           this.actionPhase = 0;
                           this.panelWidth = 21;
                        }
                     }

                     if (this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] > 70 && this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] < 80 && target < 99) {
                        if (this.actors[target][5] > 100) {
                           this.actors[target][4] = (byte)this.choice;
                           this.actors[target][5] = 100;
                           action = 0;
                           this.gameState = 3;
                           this.reset();
                           this.actionPhase = 0;
                           this.eventCount = target;
                           this.panelWidth = 30;
                        } else if (this.actors[target][5] <= 100) {
                           action = 0;
                           this.gameState = 3;
                           this.reset();
                           this.actionPhase = 0;
                           this.panelWidth = 31;
                        }
                     }

                     if (this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] > 90 && this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] < 95 && target < 99 && this.actors[target][6] == 0) {
                        action = 0;
                        this.gameState = 3;
                        this.reset();
                        this.eventCount = target;
                        this.actionPhase = 0;
                        this.panelWidth = 40;
                     }
                  }
               } else if (this.actionPhase == 1) {
                  // a unit is selected: send it to the cell under the cursor
                  if (this.doorMap[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] > 0) {
                     // Order codes in slot 2: 2 means go to a door (slot 6 holds the doorMap
                     // value), 4 means attack (slot 6 holds the enemy index), and 1 means plain
                     // move. Slots 8 and 9 hold the target cell.
                     this.unitData[this.actionCount][2] = 2;
                     this.unitData[this.actionCount][6] = this.doorMap[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow];
                     this.unitData[this.actionCount][8] = (byte)(this.scrollX + this.cursorCol2);
                     this.unitData[this.actionCount][9] = (byte)(this.scrollY + this.cursorRow);
                     this.actionPhase = 0;
                  } else if (this.hazards[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] > 100) {
                     this.unitData[this.actionCount][2] = 4;
                     int enemyIndex = 99;

                     for(int idx = 1; idx <= 40; ++idx) {
                        // Checks the enemy's 2x2 footprint: the cursor cell, the cell to its
                        // right, the cell below and the cell below-right. The last matching index
                        // is kept.
                        if (this.enemyData[idx][1] == this.cursorCol2 + this.scrollX && this.enemyData[idx][2] == this.cursorRow + this.scrollY || this.enemyData[idx][1] == this.cursorCol2 + this.scrollX + 1 && this.enemyData[idx][2] == this.cursorRow + this.scrollY || this.enemyData[idx][1] == this.cursorCol2 + this.scrollX && this.enemyData[idx][2] == this.cursorRow + this.scrollY + 1 || this.enemyData[idx][1] == this.cursorCol2 + this.scrollX + 1 && this.enemyData[idx][2] == this.cursorRow + this.scrollY + 1) {
                           enemyIndex = idx;
                        }
                     }

                     this.unitData[this.actionCount][6] = (byte)enemyIndex;
                     this.unitData[this.actionCount][8] = this.enemyData[enemyIndex][1];
                     this.unitData[this.actionCount][9] = this.enemyData[enemyIndex][2];
                     this.actionPhase = 0;
                  } else if (this.doorMap[this.scrollX + this.cursorCol2][this.scrollY + this.cursorRow] == 0) {
                     this.unitData[this.actionCount][2] = 1;
                     this.unitData[this.actionCount][8] = (byte)(this.scrollX + this.cursorCol2);
                     this.unitData[this.actionCount][9] = (byte)(this.scrollY + this.cursorRow);
                     this.actionPhase = 0;
                     // A type 9 or 10 unit sent back onto its own slot 4/5 cell opens panel 10
                     // instead of only moving.
                     if (this.scrollX + this.cursorCol2 == this.unitData[this.actionCount][4] && this.scrollY + this.cursorRow == this.unitData[this.actionCount][5] && (this.unitData[this.actionCount][0] == 9 || this.unitData[this.actionCount][0] == 10)) {
                        action = 0;
                        this.gameState = 3;
                        this.panelWidth = 10;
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
                        for(int col = this.scrollX + this.cursorCol2 - radius; col <= this.scrollX + this.cursorCol2 + radius; ++col) {
                           if (col >= 0 && col <= this.mapWidth && row > 0 && row <= this.mapHeight && this.eventFlags[slot] > 0) {
                              // Targets are stored as bytes, so a coordinate above 127 wraps
                              // negative. Map coordinates must stay within byte range for the
                              // order to land where meant.
                              this.unitData[this.eventFlags[slot]][8] = (byte)col;
                              this.unitData[this.eventFlags[slot]][9] = (byte)row;
                              this.unitData[this.eventFlags[slot]][2] = 1;
                           }

                           ++slot;
                        }
                     }

                     this.actionPhase = 0;
                  }
               } else {
                  // gather the units in the area around the cursor
                  for(int slot = 0; slot <= 25; ++slot) {
                     this.eventFlags[slot] = 0;
                  }

                  int slot = 0;
                  // Key 1 cycles actionPhase 0→2→3→0. Phase 2 gives radius 1 (a 3x3 square, slots
                  // 0–8) and phase 3 gives radius 2 (a 5x5 square, slots 0–24). Clearing slots
                  // 0–25 wipes everything either size can write.
                  int radius = this.actionPhase - 1;
                  // defaultLevel counts the units found here. If it stays 0 the selection is
                  // dropped below.
                  this.defaultLevel = 0;

                  for(int row = this.scrollY + this.cursorRow - radius; row <= this.scrollY + this.cursorRow + radius; ++row) {
                     for(int col = this.scrollX + this.cursorCol2 - radius; col <= this.scrollX + this.cursorCol2 + radius; ++col) {
                        if (col >= 0 && col <= this.mapWidth && row > 0 && row <= this.mapHeight && this.occupancy[col][row] > 0) {
                           // Empty cells leave their slot at 0, which the move pass skips. The
                           // slot counter still advances for them, so the offsets stay aligned.
                           this.eventFlags[slot] = this.occupancy[col][row];
                           ++this.defaultLevel;
                        }

                        ++slot;
                     }
                  }

                  if (this.defaultLevel > 0) {
                     // Phases 2 and 3 become 4 and 5. The move pass takes actionPhase - 3 as its
                     // radius, so it walks the same square that was gathered.
                     this.actionPhase += 2;
                  }

                  if (this.defaultLevel == 0) {
                     this.actionPhase = 0;
                  }
               }
            }
         }
      } else if (this.gameState == 9) {
         // choice stays within 0..maxValue. highlightRow stays within 0..listRows-1, and
         // menuScroll2 scrolls the list when highlightRow would leave that range.
         if (this.cursorDy == -1 && this.choice > 0) {
            --this.choice;
            --this.highlightRow;
            if (this.highlightRow < 0) {
               --this.menuScroll2;
               ++this.highlightRow;
            }
         }

         if (this.cursorDy == 1 && this.choice < this.maxValue) {
            ++this.choice;
            ++this.highlightRow;
            if (this.highlightRow >= this.listRows) {
               ++this.menuScroll2;
               --this.highlightRow;
            }
         }

         if (action == 5 || this.shouldUpdate) {
            this.update();
         }

         action = 0;
      }

      if (this.gameState == 3 || this.gameState == 5) {
         if (this.panelWidth >= 60 && this.panelWidth <= 69 && !this.busy) {
            // Panels 60–69 form rows of three. Up/down step by 3 and left/right by 1. Up needs at
            // least 63, so 60–62 stay put. Down clamps at 69, so 68 + 3 = 71 becomes 69.
            if (this.cursorDy == -1 && this.panelWidth >= 63) {
               this.panelWidth -= 3;
            }

            if (this.cursorDy == 1) {
               this.panelWidth += 3;
               if (this.panelWidth > 69) {
                  this.panelWidth = 69;
               }
            }

            if (this.cursorDx == 1 && this.panelWidth >= 60 && this.panelWidth <= 68) {
               ++this.panelWidth;
            }

            if (this.cursorDx == -1 && this.panelWidth >= 61 && this.panelWidth <= 69) {
               --this.panelWidth;
            }

            if (action == 5 || this.shouldUpdate) {
               this.update();
            }

            action = 0;
            this.shouldUpdate = false;
         } else {
            if (this.cursorDy == -1 && this.choice > 0) {
               --this.choice;
               --this.highlightRow;
               if (this.highlightRow < 0) {
                  --this.menuScroll2;
                  ++this.highlightRow;
               }
            }

            if (this.cursorDy == 1 && this.choice < this.maxValue) {
               ++this.choice;
               ++this.highlightRow;
               if (this.highlightRow >= this.listRows) {
                  ++this.menuScroll2;
                  --this.highlightRow;
               }
            }

            if (this.cursorDx == 1 && this.panelWidth >= 60 && this.panelWidth <= 68) {
               ++this.panelWidth;
            }

            if (this.cursorDx == -1 && this.panelWidth >= 61 && this.panelWidth <= 69) {
               --this.panelWidth;
            }

            if (action == 5 || this.shouldUpdate) {
               this.update();
            }

            action = 0;
            this.shouldUpdate = false;
         }
      }

      if (this.gameState == 6) {
         // step through the queued messages
         if (action == 5) {
            action = 0;
            // Select advances through the queued messages. Passing messageTotal returns to the map
            // (state 2).
            ++this.messageCount;
            if (this.messageCount > this.messageTotal) {
               this.gameState = 2;
            } else {
               this.setMessage(this.messageCodes[this.messageCount]);
            }
         }

         // Scrolling stops three rows before rowLimit, so the last three rows stay on screen.
         if (this.cursorDy == 1 && this.rowIndex < this.rowLimit - 3) {
            ++this.rowIndex;
         }

         if (this.cursorDy == -1 && this.rowIndex > 0) {
            --this.rowIndex;
         }
      }

      if (this.gameState == 4) {
         this.panelWidth = 80;
         this.maxValue = 1;
         // The level index is cursorCol + cursorPage. cursorCol stays in 1..cellWidth2-1, and
         // hitting either edge pages instead. Moving right only while the sum is below 9 caps the
         // index at 9.
         if (this.cursorDx == -1 && (this.cursorCol > 1 || this.cursorPage > 0)) {
            --this.cursorCol;
            if (this.cursorCol < 1) {
               this.cursorCol = 1;
               --this.cursorPage;
            }
         }

         if (this.cursorDx == 1 && this.cursorCol + this.cursorPage < 9) {
            ++this.cursorCol;
            if (this.cursorCol >= this.cellWidth2) {
               this.cursorCol = this.cellWidth2 - 1;
               ++this.cursorPage;
            }
         }

         // Only a free cell (cellBusy 0) loads, and levels are numbered from 1, so index 0 loads
         // level 1.
         if (action == 5 && this.cellBusy[this.cursorCol + this.cursorPage] == 0) {
            this.level = this.cursorCol + this.cursorPage + 1;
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
         this.initialized = false;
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

      int action = 0;
      int reserved2 = 0;
      int reserved3 = 0;
      int reserved4 = 0;
      int reserved5 = 0;
      int reserved6 = 0;
      if (keyCode != 35) {
         switch(keyCode) {
         case 50:
            {
               if (this.paused) {
                  return;
               }

               this.cursorDy = -1;
               int pressedAction = 2;
               break;
            }
         case 51:
         case 53:
         case 55:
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
         case 52:
            if (this.paused) {
               return;
            }

            this.cursorDx = -1;
            break;
         case 54:
            if (this.paused) {
               return;
            }

            this.cursorDx = 1;
            break;
         case 56:
            if (this.paused) {
               return;
            }

            this.cursorDy = 1;
            break;
         case 57:
            if (this.paused) {
               return;
            }
            break;
         }

         int lastKey = keyCode;
      }

      // Same scrolling rule as in keyPressed, except no cooldownTime is set.
      if (this.gameState == 2) {
         if (this.scrollY + this.cursorRow + this.cursorDy >= this.mapHeight) {
            this.cursorDy = 0;
         }

         if (this.scrollY + this.cursorRow + this.cursorDy < 0) {
            this.cursorDy = 0;
         }

         if (this.scrollX + this.cursorCol2 + this.cursorDx >= this.mapWidth) {
            this.cursorDx = 0;
         }

         if (this.scrollX + this.cursorCol2 + this.cursorDx < 0) {
            this.cursorDx = 0;
         }

         if (this.cursorDx == 1) {
            if (this.cursorCol2 < this.viewCols - 1) {
               ++this.cursorCol2;
            } else if (this.cursorCol2 == this.viewCols - 1) {
               ++this.scrollX;
            }
         }

         if (this.cursorDx == -1) {
            if (this.cursorCol2 > 0) {
               --this.cursorCol2;
            } else if (this.cursorCol2 == 0) {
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
}
