import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: the real MIDlet started in MicroEmulator's headless runner, its canvas driven by hand. */
public class Game
{
    public static MIDlet midlet;
    public static MiningCanvas canvas;

    /** Starts the MIDlet (once per test JVM) and waits until the canvas shows the given state. */
    public static MiningCanvas start(int state) throws Exception
    {
        if(canvas == null)
        {
            Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
                "--appclassloader", "system", "Mining2MIDlet" });
            midlet = MIDletBridge.getCurrentMIDlet();
            for(int i = 0; i < 100 && canvas == null; i++)
            {
                Displayable d = Display.getDisplay(midlet).getCurrent();
                if(d instanceof MiningCanvas)
                    canvas = (MiningCanvas) d;
                else
                    Thread.sleep(50);
            }
        }
        for(int i = 0; i < 200 && ((Integer) get("gameState")).intValue() != state; i++)
            Thread.sleep(50);
        return canvas;
    }

    /** Starts the game once, waits for the main menu, then stops the game thread so tests drive it alone. */
    public static MiningCanvas menu() throws Exception
    {
        if(canvas == null)
            start(9);
        halt();
        set("gameState", 9);
        set("panel", 80);
        set("loadProgress", 100);
        set("menuIndex", 0);
        set("gameInProgress", Boolean.FALSE);
        set("paused", Boolean.FALSE);
        set("actionPhase", 0);
        return canvas;
    }

    public static void halt() throws Exception
    {
        Thread t = (Thread) get("gameThread");
        canvas.stop();
        if(t != null)
            t.join(2000);
        canvas.serviceRepaints();
        Thread.sleep(50);
        canvas.serviceRepaints();
    }

    public static Object get(String name) throws Exception
    {
        return field(name).get(canvas);
    }

    public static int num(String name) throws Exception
    {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception
    {
        Field f = field(name);
        if(f.getType() == byte.class)
            value = new Byte(((Number) value).byteValue());
        f.set(canvas, value);
    }

    public static byte[][] grid(String name) throws Exception
    {
        return (byte[][]) get(name);
    }

    private static Field field(String name) throws Exception
    {
        Field f = MiningCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object call(String name, Class[] types, Object[] args) throws Exception
    {
        Method m = MiningCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    /** Calls one of the canvas's (x, y, type) routines: spawnUnit, spawnEnemy, placeEnemyBase, placeBuilding. */
    public static void xyt(String name, int x, int y, int type) throws Exception
    {
        call(name, new Class[] { int.class, int.class, int.class },
            new Object[] { new Integer(x), new Integer(y), new Integer(type) });
    }

    /** Presses and releases a key. */
    public static void key(int code) throws Exception
    {
        canvas.keyPressed(code);
        call("keyReleased", new Class[] { int.class }, new Object[] { new Integer(code) });
    }

    /** Loads a mission from the menu, as mission selection does, and skips its briefing. */
    public static void play(int level) throws Exception
    {
        menu();
        set("level", level);
        call("loadLevel", new Class[] { int.class, int.class }, new Object[] { new Integer(level), new Integer(0) });
        set("gameState", 2);
    }

    /** Leaves a bare field: no aliens, bases, buildings or walls, no hints pending. */
    public static void clean() throws Exception
    {
        String[] grids = { "enemyBases", "aliens", "buildings", "alienMap", "buildingMap", "tiles" };
        for(int g = 0; g < grids.length; g++)
        {
            byte[][] grid = grid(grids[g]);
            for(int i = 0; i < grid.length; i++)
                java.util.Arrays.fill(grid[i], (byte) 0);
        }
        java.util.Arrays.fill((byte[]) get("hintShown"), (byte) 1);
        set("moneyGoal", 9999);
    }

    /** Moves a unit to a cell. */
    public static void place(int unit, int x, int y) throws Exception
    {
        byte[] u = grid("units")[unit];
        grid("unitMap")[u[4]][u[5]] = 0;
        u[4] = u[8] = u[12] = (byte) x;
        u[5] = u[9] = u[13] = (byte) y;
        u[2] = 0;
        grid("unitMap")[x][y] = (byte) unit;
    }

    /** Puts the menu choice back on its first entry. */
    public static void reset() throws Exception
    {
        call("reset", new Class[0], new Object[0]);
    }

    /** Runs game ticks: in play each paint is one. */
    public static void tick(int n) throws Exception
    {
        for(int i = 0; i < n; i++)
            paint();
    }

    /** Puts the map cursor on a cell, scrolling the view so that the cell is on screen. */
    public static void cursor(int x, int y) throws Exception
    {
        set("scrollX", Math.max(0, x - 5));
        set("scrollY", Math.max(0, y - 5));
        set("cursorCol", x - num("scrollX"));
        set("cursorRow", y - num("scrollY"));
    }

    public static Image paint() throws Exception
    {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }
}
