import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: effect rendering, occupation grid updates, building movement and
 * target assignment.
 */
public class MiningCanvas extends FullCanvas implements Runnable {
    public boolean Pause = false;
    public boolean InCycle;
    public Image Ibuffer;
    public boolean initialized;
    private Image ISpec;
    private Image ISheet;
    private Image ISpec2;
    private byte occupied[][],tiles[][],enemyUnits[][],doors[][],Units[][],buildings[][],
    effects[][],buildingTypes[][],Move[][];
    private int attack[][][];
    private int sheight,swidth,height,width,viewcols,viewrows,mapWidth,mapHeight,scrollx,scrolly,coffx,coffy,frameCount;
    public static int check5 = 39041;
    public static int check6 = 41641;
    public static int check7 = 63842;

    /**
     * Draws and advances the 50 effect slots. effects[0]: 0 free, 1 in flight, 2 to 9 exploding.
     * Does nothing unless check6 equals Guard.codes[6].
     */
    public void paintEffects(Graphics g) {
        if (check6 != Guard.codes[6]) {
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

          if(effects[i][5]>=scrollx && effects[i][6]>=scrolly && effects[i][5]<(scrollx+viewcols) && effects[i][6]<(scrolly+viewrows)) {
            // Sub-tile pixel offset grows with the frames spent in the current tile: shift 1,
            // width 16, effects[7]=2, effects[8]=4 gives 8 px. Because effects[7] resets at
            // effects[8], the offset stays below one tile.
            shiftx = (shiftx * width * effects[i][7]) / effects[i][8];
            shifty = (shifty * height * effects[i][7]) / effects[i][8];
            g.drawLine((((effects[i][5])-scrollx)*width)+shiftx+4+coffx,(((effects[i][6])-scrolly)*height)+shifty+15+coffy,
                      (((effects[i][5])-scrollx)*width)+shiftx+12+coffx,(((effects[i][6])-scrolly)*height)+shifty+15+coffy);
            g.drawLine((((effects[i][5])-scrollx)*width)+shiftx+4+coffx,(((effects[i][6])-scrolly)*height)+shifty+16+coffy,
                      (((effects[i][5])-scrollx)*width)+shiftx+12+coffx,(((effects[i][6])-scrolly)*height)+shifty+16+coffy);
            // The 16x16 clip selects one sprite cell. Subtracting effects[11] lifts the shot by
            // its arc height.
            g.clipRect((((effects[i][5])-scrollx)*width)+shiftx+coffx,(((effects[i][6])-scrolly)*height)+shifty-effects[i][11]+coffy,16,16);
            g.drawImage(ISpec2,(((effects[i][5])-scrollx)*width)+shiftx+coffx,(((effects[i][6])-scrolly)*height)+shifty-effects[i][11]-48+coffy,20);
            g.setClip(0,0,swidth,320);
          }
          }
          if (effects[i][0]>1) {
            int minx = -1;
            int miny = -1;
            int maxx = 1;
            int maxy = 1;
            // Neighbour range is narrowed at map edges so occupied and doors are never indexed
            // below 0 or past mapWidth/mapHeight.
            if (effects[i][5]==0){minx = 0;}
            if (effects[i][5]==mapWidth){maxx = 0;}
            if (effects[i][6]==0){miny = 0;}
            if (effects[i][6]==mapHeight){maxy = 0;}
            if (effects[i][0]==2 ) {
              for (int j=0; j<=40; j++){
                if (enemyUnits[j][1]>=(effects[i][5]+minx) && enemyUnits[j][1]<=(effects[i][5]+maxx) && enemyUnits[j][2]>=(effects[i][6]+miny) && enemyUnits[j][2]<=(effects[i][6]+maxy)) {
                    enemyUnits[j][3] = (byte)(enemyUnits[j][3] - effects[i][10]);
                    if (enemyUnits[j][3]<0) {enemyUnits[j][3] = 0;}
                }
              }
            }
            for (int j=minx; j<=maxx; j++) {
              for (int m=miny; m<=maxy; m++) {
                if (effects[i][0]==2) {
                  if (occupied[effects[i][5]+j][effects[i][6]+m]>0) {}
                  byte firedid = doors[effects[i][5]+j][effects[i][6]+m];
                  if (firedid>0) {
                	//hit building
                    buildings[firedid][1] = (byte)(buildings[firedid][1] - effects[i][9]);
                    if (buildings[firedid][1]<0) {buildings[firedid][1] = 0;}
                  }
                }
                // Fragments drift outward by j*state*2 px, so the blast widens as the state
                // advances.
                g.clipRect((((effects[i][5])-scrollx)*width)+(j*effects[i][0]*2)+coffx,(((effects[i][6])-scrolly)*height)+(m*effects[i][0]*2)+coffy,16,16);
                if (effects[i][0]==2 || effects[i][0]>=8) {g.drawImage(ISpec2,(((effects[i][5])-scrollx)*width)+(j*effects[i][0]*2)+coffx,(((effects[i][6])-scrolly)*height)+(m*effects[i][0]*2)+coffy,20);}
                if (effects[i][0]==3 || effects[i][0]==7) {g.drawImage(ISpec2,(((effects[i][5])-scrollx)*width)+(j*effects[i][0]*2)+coffx,(((effects[i][6])-scrolly)*height)+(m*effects[i][0]*2)-16+coffy,20);}
                if (effects[i][0]==4 || effects[i][0]==5 || effects[i][0]==6) {g.drawImage(ISpec2,(((effects[i][5])-scrollx)*width)+(j*effects[i][0]*2)+coffx,(((effects[i][6])-scrolly)*height)+(m*effects[i][0]*2)-32+coffy,20);}
                g.setClip(0,0,swidth,320);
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
     * Writes unit indices into occupied, marks active sectors in Move, and writes building indices
     * into doors.
     */
    public void updateGrid()
    {
        if (check6 != Guard.codes[6]) {
            return;
        }
        int i=0;
        byte j=0;
        for (i=0; i<50; i++) {
          if (Units[i][0]>0 && Units[i][14]==0) {	//update occupation grid with unit numbers
            j = Units[i][4]; int k = Units[i][5];
            // occupied holds the unit index, and 0 reads as no unit.
            occupied[j][k] = (byte)i;
            // Move and attack use 10x10-tile sectors: tile (23,47) is sector (2,4).
            if (Move[j/10][k/10]==0) {Move[j/10][k/10]=1;}
            if (attack[(j/10)][(k/10)][0]>0) {
              int c = 0;
              for (int m=0; m<=9; m++) {
                // Entries are 100 + sectorX*10 + sectorY, so 123 marks sector (2,3) as active.
                // Zero entries are skipped.
                c = attack[(j/10)][(k/10)][m];
                if (c>0) {
                  c=c-100;
                  Move[(c/10)][(c%10)] = 1;
                }
              }
            // Clearing entry 0 stops this sector's list being re-applied until it is set again.
            attack[(j/10)][(k/10)][0]=0;
            }
          }
          if (buildings[i][0]>0) {	//add buildings to the door table (read by effects)
            // doors maps a tile to the index of the building standing on it.
            doors[buildings[i][4]] [buildings[i][5]] = (byte)i;
          }
        }
    }

    /**
     * Draws health bars and explosions, fires at units and steps moving buildings one tile at a
     * time.
     */
    public void updateUnits(Graphics g)
    {
        if (check5 != Guard.codes[5]) {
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
        //buildings
        for (i=0; i<=50; i++) {
          q = 0;
          if (buildings[i][0]>0) {
            j = buildings[i][4]; k = buildings[i][5];
            if (buildings[i][3]>0){buildings[i][3]--;}	//reload turn counter
            if (buildings[i][2]<20) {	//alive
              n = ((j)*width)-scrollx*width+coffx;
              o = ((k)*width)-scrolly*height-2+coffy;
              //offset while moving between tiles
              l = (buildings[i][10]*(buildingTypes[buildings[i][0]][1]-buildings[i][7])*width)/buildingTypes[buildings[i][0]][1];
              m = (buildings[i][11]*(buildingTypes[buildings[i][0]][1]-buildings[i][7])*height)/buildingTypes[buildings[i][0]][1]-buildings[i][15];
              if (n>=0 && n<=swidth && o>=0 && o<=sheight){
                //health bar
                g.setColor(255,0,0);
                g.drawLine(n+l,o+m,n+width-1+l,o+m);
                g.drawLine(n+l,o+m-1,n+width-1+l,o+m-1);
                g.setColor(0,255,0);
                // Green length is health over type maximum: 5 of 10 with width 16 gives 7 px.
                g.drawLine(n+l,o+m,n+l+(buildings[i][1]*(width-1))/buildingTypes[buildings[i][0]][0],o+m);
                g.drawLine(n+l,o+m-1,n+l+(buildings[i][1]*(width-1))/buildingTypes[buildings[i][0]][0],o+m-1);
              }
            }
            // Once health reaches 0 it keeps falling each frame, driving four fragments 2 px apart
            // per frame.
            if (buildings[i][1]<=0) { //explode
            	buildings[i][1]--;
              if (n>=0 && n<=swidth && o>=0 && o<=sheight){
                g.clipRect(n+(buildings[i][1]*2),o+(buildings[i][1]*2),16,16);
                g.drawImage(ISpec2,n+(buildings[i][1]*2)-16,o+(buildings[i][1]*2),20);
                g.setClip(0,0,swidth,320);
                g.clipRect(n-(buildings[i][1]*2),o+(buildings[i][1]*2),16,16);
                g.drawImage(ISpec2,n-(buildings[i][1]*2)-16,o+(buildings[i][1]*2),20);
                g.setClip(0,0,swidth,320);
                g.clipRect(n+(buildings[i][1]*2),o-(buildings[i][1]*2),16,16);
                g.drawImage(ISpec2,n+(buildings[i][1]*2)-16,o-(buildings[i][1]*2),20);
                g.setClip(0,0,swidth,320);
                g.clipRect(n-(buildings[i][1]*2),o-(buildings[i][1]*2),16,16);
                g.drawImage(ISpec2,n-(buildings[i][1]*2)-16,o-(buildings[i][1]*2),20);
                g.setClip(0,0,swidth,320);
              }
            }
            // After five explosion frames the slot and its door entry are cleared.
            if (buildings[i][1]<-4) {
              buildings[i][0] = 0;
              doors[j][k] = 0;
            }
            p = buildingTypes[buildings[i][0]][3];
            // Fires only when idle (any unit) or in state 2/3 (only unit [6]), not mid-step, and
            // with the reload counter at 0.
            if ((buildings[i][2]==0 || buildings[i][2]==2 || buildings[i][2]==3) && buildings[i][0]<9 && buildings[i][7]==buildingTypes[buildings[i][0]][1] && buildings[i][3]==0) { //building ready to fire, target unit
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
                  if ((occupied[a][c]>0) && buildings[i][2]==0 || (occupied[a][c]==buildings[i][6] && buildings[i][2]==2) || (occupied[a][c]==buildings[i][6] && buildings[i][2]==3)) {
                    e = ((a-j)*(a-j))+((c-k)*(c-k));
                    if (e<q){
                      if (Units[(occupied[a][c])][14]==0){
                        q = e;
                        r = occupied[a][c];
                        tx = a;
                        ty = c;
                      }
                    }
                  }
                }
              }
              // With nothing in range, locked (3) and state 5 fall back to idle.
              if (q == 9999 && buildings[i][2]==3) {buildings[i][2]=0;}
              if (q == 9999 && buildings[i][2]==5) {buildings[i][2]=0;}
              if (q<9999) {
                n = (j*width) - scrollx*width + (width/2);
                o = (k*width) - scrolly*height + (height/2);
                l = (tx*width) - scrollx*width + (width/2);
                m = (ty*height) - scrolly*height + (height/2);
                g.setColor(127,255,127);
                g.drawLine(n,o,l+1,m);
                g.drawLine(n,o,l,m+1);
                g.setColor(0,255,0);
                g.drawLine(n,o,l,m);
                buildings[i][3] = (byte)buildingTypes[buildings[i][0]][2];
                // The first shot at the assigned unit locks on (state 2 becomes 3).
                if (buildings[i][2]==2) {buildings[i][2]=3;}
                if (buildings[i][4]==4) {buildings[i][2]=5;}
                if (Units[r][1]>=0) {
                  Units[r][1] = (byte)(Units[r][1] - buildingTypes[buildings[i][0]][4]);
                  // Killed unit: its slot is freed and its tile is cleared in occupied.
                  if (Units[r][1]<0)
                  {
                        Units[r][1] = 0;
                        Units[r][0] = 0;
                        occupied[tx][ty] = 0;
                  }
                }
              }
            }
            q = 0;
            if ((buildings[i][2]==1 || buildings[i][2]==2) && buildings[i][0]<19 && buildings[i][7]<buildingTypes[buildings[i][0]][1] && q==0) {	//moving: wait, then step to the next tile
              if (buildings[i][7]>0) {
                buildings[i][7]--;
              } else {
                buildings[i][7] = buildingTypes[buildings[i][0]][1];
                // The door entry moves with the building so effects hit it at its new tile.
                byte door = doors[buildings[i][4]][buildings[i][5]];
                doors[buildings[i][4]][buildings[i][5]] = 0;
                buildings[i][4] = (byte)(buildings[i][4] + buildings[i][10]);
                buildings[i][5] = (byte)(buildings[i][5] + buildings[i][11]);
                doors[buildings[i][4]][buildings[i][5]] = door;
                // State 1 stops on arriving at its destination [8],[9]. State 2 keeps chasing.
                if (buildings[i][4]==buildings[i][8] && buildings[i][5]==buildings[i][9] && buildings[i][2]==1) {buildings[i][2]=0;}
              }
            } else if ((buildings[i][2]==1 || buildings[i][2]==2) && buildings[i][0]<19 && buildings[i][7]==buildingTypes[buildings[i][0]][1] && q==0) {	//plan the next step towards the target
              n = 0;
              o = 0;
              if (buildings[i][2]==2) {
                byte target = buildings[i][6];
                n=Units[target][4];
                o=Units[target][5];
                // If the chased unit is gone, head for the stored destination instead.
                if (Units[target][0]==0) {buildings[i][2]=1;}
              }
              if (buildings[i][2]==1) {
                n=buildings[i][8];
                o=buildings[i][9];
              }
              int dx = 0;
              int dy = 0;
              if (buildings[i][4]<n) {dx=1;}
              if (buildings[i][4]>n) {dx=-1;}
              if (buildings[i][5]<o) {dy=1;}
              if (buildings[i][5]>o) {dy=-1;}
              // If the diagonal is blocked, try horizontal only, then vertical only. If all are
              // blocked, stand still and go idle.
              if ((tiles[buildings[i][4]+dx][buildings[i][5]+dy]>=20 && buildings[i][0]==1) || (doors[buildings[i][4]+dx][buildings[i][5]+dy]>0) || occupied[buildings[i][4]+dx][buildings[i][5]+dy]>0) {
                  if ((tiles[buildings[i][4]+dx][buildings[i][5]]>=20 && buildings[i][0]!=2) || (doors[(buildings[i][4]+dx)][buildings[i][5]]!=0) || occupied[(buildings[i][4]+dx)][buildings[i][5]]!=0 || dx==0) {
                      if ((tiles[buildings[i][4]][buildings[i][5]+dy]>=20 && buildings[i][0]!=2) || (doors[buildings[i][4]][buildings[i][5]+dy]!=0) || occupied[buildings[i][4]][buildings[i][5]+dy]!=0 || dy==0) { //both directions blocked
                        dx = 0;
                        dy = 0;
                        buildings[i][2] = 0;
                      } else {
                        dx=0;
                      }
                  } else {
                    dy=0;
                  }
              }
              // Dropping [7] below the full step time makes the next frame take the countdown
              // branch.
              if (dx!=0 || dy!=0) {buildings[i][7]--;}
              buildings[i][10] = (byte)dx;
              buildings[i][11] = (byte)dy;
              buildings[i][12] = (byte)(dx+n);
              buildings[i][13] = (byte)(dy+o);
            }
          }
        }
    }

    /**
     * Picks the nearest live unit for each building. Slot 0 is skipped, matching 0 meaning empty
     * in the grids.
     */
    public void assignTargets() {
        if (check7 != Guard.codes[7]) {
            return;
        }
        int q,r,e,i=0;
        for (i=1; i<50; i++) {
          q = 9999;
          r = 0;
          // Each building is handled every fourth frame: building 6 runs when frameCount%4 is 2.
          if (buildings[i][0]>0 && (frameCount%4)==(i%4)) {	//spread the search over four frames
            if (buildings[i][2]!=3 ) { //if not already on unit, attack
              buildings[i][2]=2;
            }
            byte k = buildings[i][4];
            byte l = buildings[i][5];
            // An empty sector and full health send the building idle, though [6] is still updated
            // below.
            if (Move[(k/10)][(l/10)]==0 && buildings[i][1] == buildingTypes[buildings[i][0]][0]) {	//no units in this sector and full health: stop
              buildings[i][2] = 0;
            }
            for (int u=1; u<50; u++) {
              if (Units[u][0]>0 && Units[u][14]==0) {
                e = (buildings[i][4]-Units[u][4])*(buildings[i][4]-Units[u][4])
                    + (buildings[i][5]-Units[u][5])*(buildings[i][5]-Units[u][5]);
                // <= lets ties go to the higher unit index.
                if (e<=q) {
                  q = e;
                  r = u;
                }
              }
            }
            if (q<9999){
              buildings[i][6] = (byte)r;
            }
          }
        }
    }
}
