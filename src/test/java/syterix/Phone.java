package syterix;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator inside the test's JVM (one per test class) and reaches the
 * running game's classes, as its own class loader sees them, by reflection.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static ClassLoader loader;

    private Phone() {
    }

    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        String url = new File(System.getProperty("game.classes")).toURI().toURL().toString();
        Headless.main(new String[] {"--rms", "memory", "-classpath", url, "syterix.EnginF"});
        long end = System.currentTimeMillis() + 60000;
        while (MIDletBridge.getCurrentMIDlet() == null || display() == null) {
            Assert.assertTrue("the MIDlet did not start", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Class<?> type(String name) {
        try {
            return Class.forName("syterix." + name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) {
        try {
            return field(type(cls), name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) {
        try {
            field(type(cls), name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of an object of the game, such as a Role. */
    static Object member(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void setMember(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String cls, String name, Object... args) {
        try {
            for (Method m : type(cls).getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    static Object role(int index) {
        return ((Object[]) get("MagicGame", "roles"))[index];
    }

    static Object player() {
        return role(1);
    }

    static int roleInt(int index, String name) {
        return ((Number) member(role(index), name)).intValue();
    }

    /** Puts an enemy, with the HP given, right of the player on its row. */
    static void enemyBeside(int index, int hp) throws Exception {
        paused(() -> {
            setMember(role(index), "x", playerInt("x") + 24);
            setMember(role(index), "y", playerInt("y"));
            setMember(role(index), "hp", hp);
            setMember(player(), "moveDir", 3);
        });
    }

    static int playerInt(String name) {
        return roleInt(1, name);
    }

    static int npcState(int npc) {
        return ((Number) call("DialogueScript", "getNpcState", npc)).intValue();
    }

    /** The game's frame count: GameCanvas.ts grows by one after every update and paint of the loop. */
    static int ts() {
        return getInt("GameCanvas", "ts");
    }

    /** Waits until the frame loop has run n whole frames from now. */
    static void frames(int n) throws InterruptedException {
        int start = ts();
        waitFor(n + " frames of the game", 60, () -> ts() > start + n);
    }

    static void press(int code) throws Exception {
        press(code, () -> { });
    }

    /**
     * Presses and releases the key between two frames, after the change given, so that no update
     * misses it; then lets the frame that reads it and one more run.
     */
    static void press(int code, Runnable change) throws Exception {
        paused(() -> {
            change.run();
            display().keyPressed(code);
            display().keyReleased(code);
        });
        frames(1);
    }

    static void hold(int code, int frames) throws Exception {
        paused(() -> display().keyPressed(code));
        frames(frames - 1);
        paused(() -> display().keyReleased(code));
        frames(1);
    }

    /** Strikes the enemy, put beside the player with 1 HP, until it is gone. */
    static void kill(int index) throws Exception {
        for (int i = 0; i < 10 && ((int[]) get("MagicGame", "roleActive"))[index] == 1; i++) {
            enemyBeside(index, 1);
            press(FIRE);
            frames(6);
        }
        Assert.assertEquals("enemy " + index + " killed", 0, ((int[]) get("MagicGame", "roleActive"))[index]);
    }

    static Object music(String name) {
        return member(get("GameCanvas", "music"), name);
    }

    static void assertPlaying(String track) {
        Assert.assertEquals(track, music("track"));
        Assert.assertEquals("the player runs", Player.STARTED, ((Player) music("player")).getState());
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, int seconds, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.holds()) {
            Assert.assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Stops the frame loop and gives the canvas that ran it. */
    static Object stopLoop() throws Exception {
        Object canvas = member(get("EnginF", "instance"), "canvas");
        set("GameCanvas", "running", false);
        ((Thread) member(canvas, "loop")).join(60000);
        return canvas;
    }

    /**
     * Stops the frame loop, runs the change with the game standing still, waits until the key events
     * sent so far have reached the game (the emulator's event thread hands them on in order), then
     * starts the loop again.
     */
    static void paused(Runnable change) throws Exception {
        Object canvas = stopLoop();
        change.run();
        CountDownLatch delivered = new CountDownLatch(1);
        display().getDisplay().callSerially(delivered::countDown);
        Assert.assertTrue("timed out waiting: the key events to reach the game", delivered.await(60, TimeUnit.SECONDS));
        set("GameCanvas", "running", true);
        Thread next = (Thread) type("GameCanvas$GameLoop").getConstructor(type("GameCanvas")).newInstance(canvas);
        setMember(canvas, "loop", next);
        next.start();
    }

    static void placePlayer(int column, int row) throws Exception {
        paused(() -> {
            setMember(player(), "x", column * 16 + 8);
            setMember(player(), "y", row * 16 + 8);
            // Roles out of the camera's view stand still, so the camera jumps along.
            set("MagicGame", "cameraX", column * 16 + 8 - 176 / 3);
            call("MagicGame", "updateCamera");
        });
    }

    /** Walks into the neighbour cell with the key and waits until the map given has loaded. */
    static void walkTo(int key, int map) throws Exception {
        display().keyPressed(key);
        waitFor("a gate to map " + map, 30, () -> gameState() == 20);
        display().keyReleased(key);
        waitFor("map " + map, 20, () -> getInt("MagicGame", "mapId") == map && gameState() != 20);
        frames(3);
    }

    static void assertPlayerAt(int column, int row) {
        Assert.assertEquals("column", column * 16 + 8, playerInt("x"));
        Assert.assertEquals("row", row * 16 + 8, playerInt("y"));
    }

    static int gameState() {
        return getInt("MagicGame", "gameState");
    }

    /** From the main menu: a new game, the prologue skipped, map 0 loaded and its arrival talk read. */
    static void newGame() throws Exception {
        waitFor("the main menu", 30, () -> getInt("GameCanvas", "state") == 1);
        frames(2);
        while (getInt("GameCanvas", "idx") != 0) {
            press(UP);
        }
        press(LEFT_SOFT);
        waitFor("the prologue", 30, () -> gameState() == 5);
        press(LEFT_SOFT);
        waitFor("map 0 and its arrival talk", 20, () -> gameState() == 2);
        readTalk();
    }

    /** Pages through the running talk with fire until play resumes. */
    static void readTalk() throws Exception {
        for (int i = 0; i < 20 && gameState() == 2; i++) {
            press(FIRE);
        }
        Assert.assertEquals("the talk ended", 1, gameState());
    }

    /** Loads a map as its gate does, the player arriving from the map given as entrance. */
    static void enterMap(int entrance, int map) throws Exception {
        paused(() -> call("MagicGame", "enterMap", entrance, map));
        waitFor("map " + map + " loaded", 20, () -> gameState() != 20);
        frames(3);
    }
}
