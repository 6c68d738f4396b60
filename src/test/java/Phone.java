import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator, headless and in-process, presses the
 * phone's keys, which reach GameEngine's own keyPressed/keyReleased, and reads or sets GameEngine's
 * state by reflection (the MIDlet's classes live in the emulator's class loader).
 */
public final class Phone {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20;
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

    public final ClassLoader loader;
    public final Object game;
    private final MIDlet midlet;

    private Phone(MIDlet midlet, Object game) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        this.game = game;
    }

    /** Starts a fresh MIDlet and waits until its GameEngine runs. */
    public static Phone start() {
        System.setProperty("java.awt.headless", "true");
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "racer.jad", "--appclasspath", "target/classes", "cMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before) {
                try {
                    Class<?> main = midlet.getClass();
                    Object game = main.getField("game").get(null);
                    if (game != null) {
                        return new Phone(midlet, game);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            sleep(20);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    /** Starts the MIDlet and answers the sound prompt with sound off, up to the main menu. */
    public static Phone toMenu() {
        Phone phone = start();
        phone.waitScreen(29, 20000);
        phone.press(SOFT_LEFT);
        phone.waitScreen(14, 10000);
        phone.frames(3);
        phone.press(53);
        phone.waitScreen(3, 10000);
        phone.frames(15);
        return phone;
    }

    /** Ends the MIDlet's loop, so that its threads stop, and waits until the emulator has let it go. */
    public void stop() {
        set("screen", -1);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }

    public Class<?> cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field field(String cls, String name) {
        try {
            Field f = cls(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of GameEngine, or of another class as "Class.field". */
    public Object get(String name) {
        int dot = name.indexOf('.');
        try {
            Field f = dot < 0 ? field("GameEngine", name) : field(name.substring(0, dot), name.substring(dot + 1));
            return f.get(dot < 0 ? game : null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInt(String name) {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        try {
            Field f = dot < 0 ? field("GameEngine", name) : field(name.substring(0, dot), name.substring(dot + 1));
            f.set(dot < 0 ? game : null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of an object of the MIDlet's classes. */
    public static Object of(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int intOf(Object target, String name) {
        return ((Number) of(target, name)).intValue();
    }

    public static void setOf(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of GameEngine by name. */
    public Object call(String name, Object... args) {
        for (Method m : game.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(game, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + name);
    }

    /** Key events go through the emulator's event queue, which calls GameEngine.keyPressed between paints. */
    public void down(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    public void up(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /** One press: down for two frames, then up, then two more frames. */
    public void press(int key) {
        down(key);
        frames(2);
        up(key);
        frames(2);
    }

    /** Presses each key in turn. */
    public void keys(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** Lets about n frames of 83 ms pass. */
    public void frames(int n) {
        sleep(n * 90L);
    }

    public boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    /**
     * Runs the setup between two frames: while hidden is set the game loop paints no frame, and the
     * frame that was painting has ended once frameTime has moved on twice.
     */
    public void paused(Runnable setup) {
        set("hidden", true);
        nextLoop();
        nextLoop();
        setup.run();
        set("hidden", false);
    }

    /** Waits until the game loop starts its next round. */
    public void nextLoop() {
        Object time = get("frameTime");
        if (!waitFor(() -> !get("frameTime").equals(time), 2000)) {
            throw new IllegalStateException("the game loop stopped");
        }
    }

    public boolean waitScreen(int screen, long ms) {
        return waitFor(() -> getInt("screen") == screen, ms);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
