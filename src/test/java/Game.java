import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host and reaches into it by reflection. */
public class Game {
    public final MIDlet midlet;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet and waits for the title screen. */
    public static Game start(String... extra) throws Exception {
        Game game = launch(extra);
        game.waitState(11);
        // MicroEmulator's MIDletTimer can miss the wake-up of a task scheduled as its thread starts, and the game's clock
        // then never ticks (a few starts in a hundred): wake it once the title screen is up
        Object tasks = get(get(game.canvas(), "timer"), "tasks");
        synchronized (tasks) {
            tasks.notifyAll();
        }
        return game;
    }

    /** Starts the MIDlet from the built classes and the JAD; extra arguments go to MicroEmulator. */
    public static Game launch(String... extra) throws Exception {
        System.setProperty("java.awt.headless", "true");
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // The caller's arguments come first, then the fixed ones, with the MIDlet class last.
        String[] args = new String[extra.length + 5];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(new String[] {"--appclasspath", "target/classes", "--propertiesjad", "UndergroundRacer.jad", "MainMidlet"}, 0, args, extra.length, 5);
        Headless.main(args);
        long end = System.currentTimeMillis() + 30000;
        // A MIDlet from an earlier start in the same JVM may still be current, so only a new one
        // counts.
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    public Object canvas() throws Exception {
        return get(midlet, "gameScreen");
    }

    /** A field of an object, or a static field when target is a Class. */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // Walks up the hierarchy because getDeclaredField sees only fields declared in that class;
        // setAccessible reaches private ones.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A class of the game, as MicroEmulator's MIDlet class loader loaded it. */
    public Class<?> type(String name) throws Exception {
        // Statics belong to the class as this loader loaded it. The same name loaded by another
        // loader could be a separate class with its own statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public Object stat(String className, String name) throws Exception {
        return get(type(className), name);
    }

    public void setStat(String className, String name, Object value) throws Exception {
        set(type(className), name, value);
    }

    public Object race() throws Exception {
        return stat("RaceCanvas", "roadRenderer");
    }

    public int state() throws Exception {
        return (Integer) get(canvas(), "state");
    }

    public Object save() throws Exception {
        return get(canvas(), "saveData");
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Takes the first method with that name and number of arguments. An argument that
                // cannot be unboxed and widened to its parameter's type makes invoke fail.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public int selection() throws Exception {
        return (Byte) get(canvas(), "selection");
    }

    /** Leaves the title screen for the main menu. */
    public void toMainMenu() throws Exception {
        // The 0 key (48) leaves the title screen.
        key(48);
        waitState(12);
    }

    /** Browses the main menu to an item and selects it. */
    public void openMenuItem(int item) throws Exception {
        while (selection() != item) {
            key(action(Canvas.RIGHT));
        }
        key(action(Canvas.FIRE));
    }

    /** Quick Race from the main menu, with the first car and colour, up to the track selection. */
    public void toTrackSelection() throws Exception {
        openMenuItem(0);
        waitState(91);
        key(-6);
        key(-6);
        waitState(92);
    }

    /** Waits for the countdown to end and the car to start. */
    public void waitRaceRunning() throws Exception {
        waitState(90);
        // The countdown is over once the frame count passes 31 and the car has started to move.
        waitFor("the race to run", () -> (Integer) stat("RaceCanvas", "frame") > 31 && (Integer) get(race(), "speed") > 0);
    }

    /** Takes the player near the finish line, the other cars behind (a win) or far ahead, and waits for the finish screen. */
    public void driveToFinish(boolean win) throws Exception {
        Object road = race();
        // For a win the others go back to the start; for a loss they go 60000 units ahead of the
        // player. The player then goes to 1000 units before the end, inside the 1400 at which the
        // finish line comes into sight.
        for (Object car : (Object[]) stat("RaceCanvas", "opponents")) {
            set(car, "distance", win ? 0L : (Long) get(road, "distance") + (60000L << 16));
        }
        set(road, "distance", (long) ((Integer) get(road, "trackLength") - 1000) << 16);
        waitState(70);
    }

    /** The key code of a game action (Canvas.LEFT, Canvas.FIRE, ...). */
    public int action(int gameAction) throws Exception {
        return ((Canvas) canvas()).getKeyCode(gameAction);
    }

    public void press(int keyCode) throws Exception {
        // This calls keyPressed on the test's thread, not through the emulator's event queue.
        call(canvas(), "keyPressed", keyCode);
    }

    public void release(int keyCode) throws Exception {
        call(canvas(), "keyReleased", keyCode);
    }

    /** Presses and releases a key, once the game takes input again. */
    public void key(int keyCode) throws Exception {
        // A press is sent only once inputEnabled is true, so the game never ignores it.
        waitFor("input", () -> (Boolean) stat("RaceCanvas", "inputEnabled"));
        press(keyCode);
        release(keyCode);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        // Polls every 20 ms for up to a minute.
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits for a screen, and for its wipe to end so that it takes keys. */
    public void waitState(int state) throws Exception {
        // The title screen (11) is exempt from the inputEnabled check.
        waitFor("state " + state, () -> canvas() != null && state() == state && (state == 11 || (Boolean) stat("RaceCanvas", "inputEnabled")));
    }
}
