import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

public class MenuTest {
    /** Sound prompt: right soft key = sound on at level 2, left = off at level 0; MENU.pak loads, then the title. */
    @Test
    public void soundPromptSetsSoundThenTitle() {
        int[][] answers = {{Phone.SOFT_RIGHT, 2, 1}, {Phone.SOFT_LEFT, 0, 0}};
        for (int[] answer : answers) {
            Phone phone = prompt();
            try {
                phone.set("soundLevel", 1);
                phone.set("soundEnabled", answer[2] == 0);
                phone.press(answer[0]);
                assertTrue(phone.waitScreen(14, 10000));
                assertEquals(answer[1], phone.getInt("soundLevel"));
                assertEquals(answer[2], phone.getInt("soundEnabled"));
                assertEquals(9 * 65, ((byte[]) phone.get("carData")).length);
                Object[] sheets = (Object[]) phone.get("menuSprites");
                for (int i = 0; i < 12; i++) {
                    assertEquals(512L, Phone.of(sheets[i], "whatIsThereFlags"));
                }
            } finally {
                phone.stop();
            }
        }
    }

    /** Title and main menu: '5' opens the menu, up/down move and wrap, left soft key at the root asks to exit. */
    @Test
    public void titleOpensMenuThatWrapsAndAsksToExit() {
        Phone phone = Phone.toMenu();
        try {
            assertEquals(3, phone.getInt("screen"));
            assertSame(row(phone, 0), phone.get("menuItems"));
            phone.press(Phone.DOWN);
            assertEquals(1, cursor(phone));
            phone.keys(Phone.UP, Phone.UP);
            assertEquals(4, cursor(phone));
            phone.press(Phone.DOWN);
            assertEquals(0, cursor(phone));
            phone.press(Phone.SOFT_LEFT);
            assertEquals(4, phone.getInt("screen"));
            assertEquals(-1, phone.getInt("returnTo"));
        } finally {
            phone.stop();
        }
    }

    /** Options: the sound level wraps 0 -> 3 -> 0, switches sound and overwrites the one record; the units flip. */
    @Test
    public void optionsChangeSavedSoundLevelAndUnits() throws Exception {
        Phone phone = Phone.toMenu();
        try {
            phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
            assertEquals(5, ((int[]) phone.get("menuPath"))[1]);
            phone.press(Phone.LEFT);
            assertEquals(3, phone.getInt("soundLevel"));
            assertEquals(1, phone.getInt("soundEnabled"));
            assertEquals(3, record()[0]);
            phone.press(Phone.RIGHT);
            assertEquals(0, phone.getInt("soundLevel"));
            assertEquals(0, phone.getInt("soundEnabled"));
            assertEquals(0, record()[0]);
            phone.press(Phone.DOWN);
            assertEquals(1, phone.getInt("speedInKmh"));
            phone.press(Phone.RIGHT);
            assertEquals(0, phone.getInt("speedInKmh"));
            phone.press(Phone.LEFT);
            assertEquals(1, phone.getInt("speedInKmh"));
        } finally {
            phone.stop();
        }
    }

    /** Help, info and credits: pages turn, each leaves to the menu; the credits draw "ver. " + MIDlet-Version. */
    @Test
    public void helpInfoAndCreditsTurnPages() {
        Phone phone = Phone.toMenu();
        try {
            phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT);
            assertTrue(phone.waitScreen(22, 5000));
            phone.press(Phone.SELECT);
            assertEquals(1, phone.getInt("pageIndex"));
            phone.set("pageIndex", 8);
            phone.press(Phone.SELECT);
            assertTrue(phone.waitScreen(3, 5000));
            phone.keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.SELECT);
            assertTrue(phone.waitScreen(25, 5000));
            phone.press(Phone.SELECT);
            assertEquals(1, phone.getInt("pageIndex"));
            phone.press(Phone.SOFT_LEFT);
            assertTrue(phone.waitScreen(3, 5000));
            phone.keys(Phone.UP, Phone.SELECT);
            assertTrue(phone.waitScreen(10, 5000));
            String hint = (String) phone.get("hintText");
            String version = MIDletBridge.getAppProperty("MIDlet-Version");
            assertNotNull(version);
            assertEquals("ver. " + version, hint);
            phone.set("hidden", true);
            phone.frames(3);
            assertFalse(Arrays.equals(creditsFrame(phone, ""), creditsFrame(phone, hint)));
            phone.set("hidden", false);
            phone.press(53);
            assertTrue(phone.waitScreen(3, 5000));
            assertSame(((byte[][][]) phone.get("textTable"))[0], phone.get("strings"));
        } finally {
            phone.stop();
        }
    }

    /** Exit: the left soft key on the confirmation goes back; confirming ends the MIDlet and saves the record. */
    @Test
    public void confirmedExitEndsMidletAndSaves() throws Exception {
        Phone phone = Phone.toMenu();
        Object midlet = phone.get("cMIDlet.instance");
        try {
            phone.set("money", 4321000);
            phone.keys(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
            assertEquals(3, phone.getInt("screen"));
            phone.press(Phone.SOFT_LEFT);
            phone.down(Phone.SOFT_RIGHT);
            assertTrue(phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000));
            assertEquals(4321000, ByteBuffer.wrap(record(), 5, 4).getInt());
        } finally {
            phone.stop();
        }
    }

    /**
     * Save and load: a new start reads money, unlocks and options back. Each Phone.start gets a new
     * memory record store, so the first run's store is handed to the second emulator and the
     * second engine's start (screen 0) is run again to read it.
     */
    @Test
    public void newStartReadsTheSavedRecord() {
        Phone first = Phone.toMenu();
        first.set("money", 250000);
        first.set("unlockedCount", 5);
        first.set("unlockedStages", 4);
        first.set("challengeLocked", false);
        first.set("speedInKmh", false);
        Object midlet = first.get("cMIDlet.instance");
        first.stop();
        assertTrue(first.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000));
        RecordStoreManager store = MIDletBridge.getRecordStoreManager();
        Phone second = Phone.start();
        try {
            assertTrue(second.waitScreen(29, 20000));
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
            second.set("screen", 0);
            assertTrue(second.waitScreen(29, 20000));
            assertEquals(250000, second.getInt("money"));
            assertEquals(5, second.getInt("unlockedCount"));
            assertEquals(4, second.getInt("unlockedStages"));
            assertEquals(0, second.getInt("challengeLocked"));
            assertEquals(0, second.getInt("speedInKmh"));
            assertEquals(0, second.getInt("soundLevel"));
        } finally {
            second.stop();
        }
    }

    /** Cheat: 2, 3, 1, 9 on the menu unlocks every car and stage and the challenge, which Race then offers. */
    @Test
    public void cheatUnlocksCarsStagesAndChallenge() {
        Phone phone = Phone.toMenu();
        try {
            phone.keys(50, 51, 49, 57);
            assertEquals(9, phone.getInt("unlockedCount"));
            assertEquals(8, phone.getInt("unlockedStages"));
            assertEquals(0, phone.getInt("challengeLocked"));
            phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
            assertSame(row(phone, 1), phone.get("menuItems"));
        } finally {
            phone.stop();
        }
    }

    /** Cheat rule: a wrong key inside the sequence starts it over, so 2, 3, 7, 1, 9 unlocks nothing. */
    @Test
    public void cheatResetsOnWrongKey() {
        Phone phone = Phone.toMenu();
        try {
            phone.keys(50, 51, 55, 49, 57);
            assertEquals(0, phone.getInt("cheatStep"));
            assertEquals(2, phone.getInt("unlockedCount"));
            assertEquals(1, phone.getInt("challengeLocked"));
        } finally {
            phone.stop();
        }
    }

    /** Sound: title and stage-select sounds go through EventPump to playMusic into players; sound off plays none. */
    @Test
    public void menuSoundsCreatePlayersOnlyWithSoundOn() {
        Phone phone = soundOnTitle();
        try {
            assertTrue(phone.waitFor(() -> player(phone, 4) != null, 5000));
            phone.keys(53, Phone.DOWN, Phone.SELECT);
            assertTrue(phone.waitFor(() -> player(phone, 5) != null, 5000));
            assertEquals(5, phone.getInt("currentSound"));
            assertNull(player(phone, 4));
        } finally {
            phone.stop();
        }
        Phone silent = Phone.toMenu();
        try {
            silent.keys(Phone.DOWN, Phone.SELECT);
            assertSame(row(silent, 2), silent.get("menuItems"));
            silent.frames(5);
            assertEquals(-1, silent.getInt("currentSound"));
            for (Object player : (Object[]) silent.get("players")) {
                assertNull(player);
            }
        } finally {
            silent.stop();
        }
    }

    /**
     * Sound rule: within 50 ms of the last sound playSound drops a request, and playMusic refuses
     * the current song, which EventPump keeps and retries.
     */
    @Test
    public void soundWithin50msIsDroppedOrRetried() throws Exception {
        Phone phone = soundOnTitle();
        try {
            assertTrue(phone.waitFor(() -> player(phone, 4) != null, 5000));
            Player title = player(phone, 4);
            Object pump = phone.get("eventPump");
            Vector<?> pending = (Vector<?>) Phone.of(pump, "pending");
            long until = System.currentTimeMillis() + 2000;
            phone.set("lastSoundTime", until);
            phone.call("playSound", 2, -1, 2, 10);
            phone.frames(4);
            assertNull(player(phone, 2));
            pump.getClass().getMethod("enqueue", int.class, int.class, int.class).invoke(pump, 4, 0, 75);
            phone.frames(4);
            assertEquals(1, pending.size());
            assertTrue(phone.waitFor(pending::isEmpty, 8000));
            assertTrue((Long) phone.get("lastSoundTime") >= until);
            assertSame(title, player(phone, 4));
        } finally {
            phone.stop();
        }
    }

    /** Sound rule: EventPump drops an event of an unknown type, and after stop takes events and plays them once started again. */
    @Test
    public void eventPumpDropsUnknownTypesAndStartsAgain() throws Exception {
        Phone phone = soundOnTitle();
        try {
            assertTrue(phone.waitFor(() -> player(phone, 4) != null, 5000));
            Object pump = phone.get("eventPump");
            Vector<?> pending = (Vector<?>) Phone.of(pump, "pending");
            Method enqueue = pump.getClass().getMethod("enqueue", int.class, int.class, int.class);
            enqueue.invoke(pump, 6, 0, 75);
            assertTrue(phone.waitFor(pending::isEmpty, 3000));
            pump.getClass().getMethod("stop").invoke(pump);
            phone.frames(3);
            enqueue.invoke(pump, 2, 0, 75);
            assertEquals(1, pending.size());
            pump.getClass().getMethod("start").invoke(pump);
            assertTrue(phone.waitFor(() -> player(phone, 2) != null, 5000));
        } finally {
            phone.stop();
        }
    }

    private static Phone prompt() {
        Phone phone = Phone.start();
        assertTrue(phone.waitScreen(29, 20000));
        return phone;
    }

    private static Phone soundOnTitle() {
        Phone phone = prompt();
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitScreen(14, 10000));
        return phone;
    }

    private static Object row(Phone phone, int row) {
        return ((int[][]) phone.get("menuTable"))[row];
    }

    private static int cursor(Phone phone) {
        return ((int[]) phone.get("menuCursor"))[phone.getInt("menuDepth")];
    }

    private static Player player(Phone phone, int song) {
        return ((Player[]) phone.get("players"))[song];
    }

    /** The only record of the game's store. */
    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Asphalt", false);
        try {
            assertEquals(1, store.getNumRecords());
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            store.closeRecordStore();
        }
    }

    /** Draws one credits frame, with line 2 at y 58, into an image of its own. */
    private static int[] creditsFrame(Phone phone, String hint) {
        Image image = Image.createImage(128, 116);
        phone.set("hintText", hint);
        phone.set("frameTick", 43);
        phone.call("drawState", image.getGraphics());
        int[] pixels = new int[128 * 116];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 116);
        return pixels;
    }
}
