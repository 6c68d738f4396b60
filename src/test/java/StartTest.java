/*
 * Starts the game from scratch and waits for screen 29, the sound prompt. It then checks that each
 * pak loaded whole, covering sheet counts, table sizes, price lists, glyph maps, texts and the six
 * MIDI songs, and that the prompt is still up five frames later.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    /** Start-up: SPRITE, SKYLINE, VARIOUS, SOUNDS and TEXT_EN load whole, then the sound prompt shows. */
    @Test
    public void startUpLoadsEveryPakAndAsksAboutSound() {
        Phone phone = Phone.start();
        try {
            assertTrue(phone.waitScreen(29, 20000));
            // 40 sprite sheets and 8 skylines, as PakGen writes them.
            Object[][] sheets = {(Object[]) phone.get("sprites"), (Object[]) phone.get("stageSprites")};
            assertEquals(40, sheets[0].length);
            assertEquals(8, sheets[1].length);
            for (Object[] set : sheets) {
                for (Object sheet : set) {
                    // The flags value is compared as a long, because a plain 512 would box to an
                    // Integer and never equal the Long the field yields.
                    assertEquals(512L, Phone.of(sheet, "whatIsThereFlags"));
                }
            }
            assertEquals(256, ((byte[][]) phone.get("tableBytes"))[0].length);
            assertEquals(1024, ((short[][]) phone.get("tableShorts"))[0].length);
            int[][] prices = (int[][]) phone.get("prizeThresholds");
            // One price list holds 9 car prices and the other 8 stage prices.
            assertEquals(9, prices[0].length);
            assertEquals(8, prices[1].length);
            for (short[] map : (short[][]) phone.get("glyphMap")) {
                assertNotNull(map);
            }
            byte[][][] texts = (byte[][][]) phone.get("textTable");
            // PakGen writes 215 menu texts.
            assertTrue(texts[0].length > 214 && texts[1] != null && texts[2] != null);
            int[] offsets = (int[]) phone.get("soundOffsets");
            byte[] songs = (byte[]) phone.get("soundData");
            // offsets[6] marks the end of the last song, so it equals the data length.
            assertEquals(offsets[6], songs.length);
            for (int song = 0; song < 6; song++) {
                // Every MIDI file starts with the "MThd" header.
                assertEquals("MThd", new String(songs, offsets[song], 4));
            }
            phone.frames(5);
            assertEquals(29, phone.getInt("screen"));
        } finally {
            phone.stop();
        }
    }
}
