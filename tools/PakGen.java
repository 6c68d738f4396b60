import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the seven resource paks the game reads at the jar root (SPRITE, MENU, SKYLINE, VARIOUS,
 * TEXT_EN, SOUNDS and STAGE .pak) into the directory args[0]. Byte layout: shared/PAKS.md.
 * All art is placeholder: every image is a flat rectangle of one palette colour, stored as a
 * composite sheet (flags 0x40000, 4-bit RLE, one piece per frame). Texts are labels such as
 * "M12"; songs are one-note MIDI files; the 8 stages share one lap (odd stages mirror the
 * curves) with opponents, traffic, pickups, event popups, gantries, curves and a hill.
 * Usage: java tools/PakGen.java target/classes
 */
public class PakGen {
    // Shared 16-colour ARGB4444 palette; index 0 is transparent.
    static final int[] PAL = {0x0000, 0xFFFF, 0xFF00, 0xFFF0, 0xF0C0, 0xF0FF, 0xF00F, 0xFF0F,
            0xFF80, 0xF888, 0xF444, 0xF8F0, 0xF840, 0xF048, 0xFFCC, 0xF80F};
    static final int WHITE = 1, RED = 2, YELLOW = 3, GREEN = 4, CYAN = 5, BLUE = 6, MAGENTA = 7,
            ORANGE = 8, GREY = 9, DARK = 10, LIME = 11, BROWN = 12, NAVY = 13, PINK = 14, PURPLE = 15;
    static final int CAR = 3, TRAFFIC = 4, ONCOMING = 5, OBSTACLE = 6, ROAD = 24, HUD = 36, PICKUP = 38;

    /** Little-endian byte sink. */
    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf u16(int v) { return u8(v).u8(v >> 8); }
        Buf u32(int v) { return u16(v).u16(v >>> 16); }
        Buf add(byte[] b) { write(b, 0, b.length); return this; }
    }

    static int[] f(int w, int h, int dx, int dy, int colour) { return new int[] {w, h, dx, dy, colour}; }

    /** count animations, each {delay, frame 0}. */
    static int[][] anims(int count, int delay) {
        int[][] a = new int[count][];
        for (int i = 0; i < count; i++) a[i] = new int[] {delay, 0};
        return a;
    }

    /**
     * A composite sheet: frames {w, h, dx, dy, colour index} (or, for one-row images,
     * {w, h, dx, dy, colour, count, colour, count, ...}), one image, sub-image, piece and frame
     * each (identity layout); anims {delay, frame, frame, ...}; pals[p][c] ARGB4444.
     */
    static byte[] sheet(int[][] pals, int[][] frames, int[][] anims) {
        Buf rle = new Buf();
        int[] offs = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            offs[i] = rle.size();
            int[] fr = frames[i];
            for (int r = 4; r < fr.length; r += 2)
                for (int n = fr.length == 5 ? fr[0] * fr[1] : fr[r + 1]; n > 0; n -= 16) // runs of 1..16
                    rle.u8(n == 1 ? fr[r] : (Math.min(n, 16) - 1) << 4 | fr[r]);
        }
        Buf b = new Buf().u32(0x40000).u8(4).u16(rle.size()).u8(pals.length).u8(pals[0].length);
        for (int[] p : pals) for (int c : p) b.u16(c);
        b.add(rle.toByteArray());
        int n = frames.length, entries = 0;
        b.u16(n);
        for (int o : offs) b.u16(o);
        b.u16(n);
        for (int[] fr : frames) b.u8(fr[0]).u8(fr[1]);
        b.u16(n);
        for (int i = 0; i < n; i++) b.u8(i).u8(i >> 8).u8(frames[i][2]).u8(frames[i][3]);
        b.u16(n);
        for (int i = 0; i < n; i++) b.u8(1);
        for (int[] a : anims) entries += a.length - 1;
        b.u16(entries);
        for (int[] a : anims) for (int i = 1; i < a.length; i++) b.u8(a[i]).u8(a[i] >> 8).u8(a[0]).u8(0).u8(0);
        b.u16(anims.length);
        for (int[] a : anims) b.u8(a.length - 1);
        return b.toByteArray();
    }

    static byte[] flat(int[] frame, int animCount) { return sheet(new int[][] {PAL}, new int[][] {frame}, anims(animCount, 3)); }

    /** u16 count, count x u32 offset from the end of the header, then the entries. */
    static void pak(Path dir, String name, List<byte[]> entries) throws Exception {
        Buf b = new Buf().u16(entries.size());
        int off = 0;
        for (byte[] e : entries) { b.u32(off); off += e.length; }
        for (byte[] e : entries) b.add(e);
        Files.write(dir.resolve(name), b.toByteArray());
    }

    static byte[] font() {
        int[] colours = {0xFFFF, 0xFFF0, 0xFF80, 0xF0F0, 0xF8CF}; // styles 0..4
        int[][] pals = new int[5][];
        for (int i = 0; i < 5; i++) pals[i] = new int[] {0x0000, colours[i]};
        int[][] glyphs = new int[94][];
        for (int i = 0; i < 94; i++) glyphs[i] = f(4, 6, 0, 0, 1);
        return sheet(pals, glyphs, anims(1, 3));
    }

    static byte[] hud() {
        List<int[]> fr = new ArrayList<>();
        for (int i = 0; i < 10; i++) fr.add(f(5, 7, 0, -7, WHITE));        // 0-9 digits
        for (int i = 0; i < 8; i++) fr.add(f(8, 8, 0, 0, RED + i));        // 10-17 places
        fr.add(f(24, 10, -12, -5, GREEN));                                // 18 "go"
        fr.add(f(40, 9, -20, 0, ORANGE));                                 // 19 event banner
        fr.add(f(9, 4, 0, -4, DARK)); fr.add(f(9, 4, 0, -4, LIME)); fr.add(f(9, 4, 0, -4, WHITE)); // 20-22 gauge
        fr.add(f(8, 8, -8, 0, CYAN)); fr.add(f(8, 8, -8, 0, BLUE));      // 23-26 corner icons
        fr.add(f(8, 8, -8, -8, MAGENTA)); fr.add(f(8, 8, 0, 0, PURPLE));
        fr.add(f(8, 6, 0, 0, RED)); fr.add(f(8, 6, 0, 0, DARK));          // 27-28 speed segments
        fr.add(f(8, 8, -8, 0, GREY)); fr.add(f(8, 8, 0, 0, GREY)); fr.add(f(8, 8, -8, -8, GREY)); // 29-31
        fr.add(f(4, 4, -2, -4, YELLOW));                                  // 32 opponent marker
        fr.add(f(12, 14, -6, -7, RED)); fr.add(f(12, 14, -6, -7, ORANGE)); fr.add(f(12, 14, -6, -7, YELLOW)); // 33-35 countdown
        int[] places = {3, 10, 11, 12, 13, 14, 15, 16, 17};
        // anims: 0 digits/laps, 1-2 places, 3 countdown, 4 "go", 5-8 popups, 9-10 opponent markers,
        // 11 gauge, 12-15 icons, 16 speed segments, 17-20 icons (PAKS.md 3.1)
        int[][] a = {
            {3, 0, 1, 2, 3}, places, places, {36, 33, 34, 35}, {36, 18},
            {90, 19}, {90, 19}, {90, 19}, {90, 19},                       // 5-8 event popups
            {3, 32, 32, 32, 32, 32, 32, 32, 32}, {3, 32}, {3, 20, 21, 22},
            {3, 23}, {3, 24}, {3, 25}, {3, 26}, {3, 27, 28}, {3, 29}, {3, 30}, {3, 31}, {3, 30}};
        return sheet(new int[][] {PAL}, fr.toArray(new int[0][]), a);
    }

    static byte[] sprite(int i) {
        switch (i) {
            case 0: return flat(f(100, 20, 0, 0, NAVY), 1);                // splash
            case 1: case 2: return font();
            case CAR: {
                int[][] a = anims(31, 0);
                a[16] = new int[] {0, 0, 0, 0, 0, 0};
                int[][] pals = {{0, 0xFF00}, {0, 0xF00F}, {0, 0xF0C0}};      // red, blue, green paints
                return sheet(pals, new int[][] {f(24, 12, -12, -12, 1)}, a);
            }
            case TRAFFIC: return sheet(new int[][] {PAL}, new int[][] {f(22, 12, -11, -12, ORANGE)}, anims(30, 0));
            case ONCOMING: return flat(f(22, 12, -11, -12, MAGENTA), 1);
            case OBSTACLE: return flat(f(10, 10, -5, -10, YELLOW), 3);
            case ROAD: { // 64x1 rows, pixel 0 = outer edge, 63 = centre; palettes: near, far
                int[][] pals = {{0, 0xFD00, 0xF666, 0xFFFF, 0xFEEE}, {0, 0xFB22, 0xF777, 0xFDDD, 0xFDDD}};
                int[][] rows = {{64, 1, 0, 0, 1, 8, 2, 54, 3, 2}, {64, 1, 0, 0, 4, 8, 2, 56}}; // red edge + line, white edge
                return sheet(pals, rows, new int[][] {{0, 0}, {0, 1}});
            }
            case 22: return flat(f(24, 12, -12, -12, BLUE), 2);             // chaser
            case 23: return flat(f(24, 10, -12, -10, CYAN), 2);             // kind 10
            case 32: return flat(f(112, 6, -56, -48, WHITE), 5);            // lap banner
            case 33: return flat(f(6, 6, -3, -6, GREY), 16);                // trail effects
            case 34: return flat(f(6, 6, -3, -3, BROWN), 3);                // debris
            case 35: return flat(f(8, 8, -4, -8, PINK), 5);
            case HUD: return hud();
            case 37: return flat(f(28, 4, -14, -2, DARK), 15);              // shadow under cars
            case PICKUP: {                                                  // anim t = pickup type t
                int[][] fr = {f(100, 6, -50, -40, WHITE), f(12, 8, -6, -8, RED), f(12, 8, -6, -8, CYAN),
                        f(12, 8, -6, -8, LIME), f(12, 8, -6, -8, YELLOW)};
                return sheet(new int[][] {PAL}, fr, new int[][] {{3, 0}, {3, 1}, {3, 2}, {3, 3}, {3, 4}});
            }
            case 39: return flat(f(40, 6, -20, -6, RED), 1);                // kind 11 road block
            default: return flat(f(8, 8, -4, -8, 1 + i % 15), 1);
        }
    }

    static List<byte[]> menu() {
        List<byte[]> e = new ArrayList<>();
        int[][] stripes = new int[4][], results = new int[4][], icons = new int[8][];
        for (int i = 0; i < 4; i++) stripes[i] = f(128, 28, 0, 0, i % 2 == 0 ? NAVY : BLUE);
        for (int i = 0; i < 4; i++) results[i] = f(128, 25, 0, 0, i % 2 == 0 ? DARK : GREY);
        for (int i = 0; i < 8; i++) icons[i] = f(8, 8, i == 4 ? 0 : i == 5 ? -8 : -4, i == 4 || i == 5 ? -8 : -4, 1 + i);
        int[][] iconAnims = new int[23][];
        for (int a = 0; a < 23; a++) iconAnims[a] = new int[] {3, a % 8};
        e.add(sheet(new int[][] {PAL}, stripes, anims(1, 3)));
        e.add(sheet(new int[][] {PAL}, icons, iconAnims));
        e.add(sheet(new int[][] {PAL}, results, anims(1, 3)));
        e.add(sheet(new int[][] {PAL}, new int[][] {f(60, 12, -30, -6, YELLOW), f(60, 6, 0, 0, ORANGE),
                f(48, 8, 0, 0, YELLOW)}, anims(1, 3)));
        for (int c = 0; c < 8; c++) e.add(flat(f(48, 24, -24, -12, RED + c), 1)); // car pictures
        Buf cars = new Buf().u8(9);
        int[] paints = {0xFFFF0000, 0xFF0000FF, 0xFF00CC00};
        for (int c = 0; c < 9; c++) {
            cars.u8(90 + 6 * c).u8(CAR).u8(0).u8(4 + Math.min(c, 7)).u8(4);
            int[][] gears = {{40 + c, 30}, {35, 55}, {30, 80}, {25, 100}, {20, 120 + 2 * c}};
            for (int[] g : gears) cars.u8(g[0]).u8(g[1]).u8(128).u8(255).u8(4);
            for (int i = 30; i < 40; i++) cars.u8(0);
            cars.add(new byte[] {20, 0, 14, 16, 24, 8, 4, 64, 32, 100, 100, 1, 2});
            for (int p : paints) cars.u32(p);
        }
        e.add(cars.toByteArray());
        return e;
    }

    static List<byte[]> various() {
        Buf t = new Buf().u16(256);
        for (int i = 0; i < 256; i++) t.u8((int) Math.sqrt(256.0 * i));      // floor(16*sqrt(i))
        t.u16(16);
        for (int i = 0; i < 16; i++) t.u8(i % 2 == 0 ? 15 : 0);             // road stripe blends
        t.u16(1024);
        for (int i = 0; i < 1024; i++) t.u16((int) Math.round(32767 * Math.cos(2 * Math.PI * i / 1024)));
        t.u16(16);
        for (int i = 0; i < 16; i++) t.u16(i % 2 == 0 ? 15 : 0);
        int[] carPrices = {0, 0, 10000, 20000, 35000, 50000, 70000, 90000, 120000};
        int[] stagePrices = {0, 0, 8000, 16000, 30000, 45000, 65000, 90000};
        t.u16(9);
        for (int p : carPrices) t.u32(p);
        t.u16(8);
        for (int p : stagePrices) t.u32(p);
        Buf fonts = new Buf();
        for (int font = 0; font < 2; font++) {
            fonts.u16(94).u16(126).u16(1).u16(8).u16(4);                     // count, maxCode, metrics
            for (int c = 33; c <= 126; c++) fonts.u16(c);
        }
        return List.of(t.toByteArray(), new byte[0], new byte[0], fonts.toByteArray());
    }

    static List<byte[]> text() {
        List<byte[]> e = new ArrayList<>();
        int[] sizes = {215, 57, 51};
        String[] tags = {"M", "R", "C"};
        for (int t = 0; t < 3; t++) {
            Buf b = new Buf().u16(sizes[t]);
            for (int i = 0; i < sizes[t]; i++) b.u16((tags[t] + i).length());
            for (int i = 0; i < sizes[t]; i++) b.add((tags[t] + i).getBytes());
            e.add(b.toByteArray());
        }
        return e;
    }

    static List<byte[]> sounds() {
        List<byte[]> e = new ArrayList<>();
        for (int s = 0; s < 6; s++) {
            int n = 60 + s;
            e.add(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k', 0, 0, 0, 0x16,
                    0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 0,
                    0, (byte) 0x90, (byte) n, 0x40, 0x60, (byte) 0x80, (byte) n, 0x40, 0, (byte) 0xFF, 0x2F, 0});
        }
        e.add(new byte[0]);
        return e;
    }

    static final int[] SKY = {0xFF6090E0, 0xFFF0A060, 0xFF303870, 0xFFA0C8F0, 0xFF80B0E0, 0xFFE0E0A0, 0xFF5070A0, 0xFFC070C0};
    static final int[] GROUND = {0xFF3C8C3C, 0xFFC8A060, 0xFF204020, 0xFFE0E0E8, 0xFF608040, 0xFFA08050, 0xFF407060, 0xFF505050};

    /** Stage k (see PAKS.md section 9): 3 lanes, 65 road points 1024 apart (lap 65544 units). */
    static byte[] stage(int k) {
        Buf b = new Buf().u8(3).u8(-7).u8(0).u8(7);                          // lanes at -28, 0, 28
        int[][] templates = {                                              // lane, kind, sheet, anim, halfW, speed, interval, pal
            {0, 2, TRAFFIC, 0, 12, 30, 40, 0}, {2, 3, ONCOMING, 0, 12, -100, 100, 0}, {1, 6, OBSTACLE, 0, 8, 0, 80, 0},
            {0, -1, 0, 0, 0, 0, 0, 0}, {1, -1, 0, 0, 0, 0, 0, 0}, {2, -1, 0, 0, 0, 0, 0, 0}};
        b.u8(templates.length);
        for (int[] t : templates) for (int v : t) b.u8(v);
        int n = 65, sign = k % 2 == 0 ? 1 : -1;
        byte[] dist = new byte[n], height = new byte[n], curve = new byte[n];
        for (int i = 0; i < n; i++) {
            dist[i] = (byte) (i == 0 ? 1 : 128);
            height[i] = (byte) (i >= 20 && i < 28 ? 3 : i >= 28 && i < 36 ? -3 : i >= 48 && i < 52 ? -2 : i >= 52 && i < 56 ? 2 : 0);
            curve[i] = (byte) (sign * (i >= 8 && i < 16 ? 24 : i >= 40 && i < 48 ? -32 : i >= 56 && i < 60 ? 20 : 0));
        }
        b.u8(16).u16(n).add(dist).add(height).u16(n).add(dist).add(curve);   // hbase 16
        b.u32(SKY[k]).u32(0xFFD0D0D0).u32(0xFFE0C040);                       // sky/special, gantry colours
        int[][] roadside = {{0, 1000}, {2, 320, 64}, {0, 3000}, {2, 96, 32}}; // gaps and gantry rows (pos>>11 units)
        int records = 0;
        for (int[] r : roadside) if (r[0] != 0) records += Math.max(1, r[1] / r[2]);
        b.u16(records + 2).u16(roadside.length);                              // K*10 >= 6R+6
        for (int[] r : roadside) {
            b.u8(r[0]).u32(r[1]);
            if (r[0] != 0) b.u16(r[2]).u16(100).u16(90).u16(84).u16(70);  // outer, top, inner, bottom
        }
        b.u8(3);
        // opponents, lanes 0..2 (the clamp keeps both bounds); tension 8192 is above the player's
        // cap of 4096, so the nearest one ahead keeps giving ground after a crash too
        for (int i = 0; i < 3; i++) b.u16(8192).u8(0).u8(i).u8(0).u8(2).u8(i);
        int[][] pickups = {{4, 0, 8, 700}, {3, -14, 8, 1700}, {1, 14, 8, 2700}, {0, 0, 32, 3700}, {2, 0, 8, 4700}};
        b.u8(pickups.length);
        for (int[] p : pickups) b.u8(p[0]).u8(PICKUP).u8(p[0]).u8(p[1]).u8(p[2]).u32(p[3]);
        b.u16(2).u16(1200).u16(3600).u8(5).u8(6);                             // events at 1200, 4800
        b.u16(0).u8(k).u32(SKY[k]).u32(GROUND[k]).u32(SKY[k]);
        // opponent speed factors: the race start takes 22 from bytes 0, 2, 3 and 4, so -106 gives
        // -128, and the nearest opponent ahead runs about a sixth slower than the player
        b.u8(ROAD).u8(56).u8(0).add(new byte[] {-106, 0, -106, -106, -106});
        for (int v : new int[] {0, 64, 32, 512, 1024, 16, 0}) b.u16(v);
        int[] starts = {0, 2048, 4096, 6144};
        int[][] grid = {{0, 2, 1}, {-1, 4, -1}, {3, 2, -1}, {0, -1, 5}};
        b.u8(starts.length);
        for (int s : starts) b.u32(s);
        for (int[] row : grid) for (int v : row) b.u8(v);
        return b.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : ".");
        Files.createDirectories(dir);
        List<byte[]> sprites = new ArrayList<>(), skylines = new ArrayList<>(), stages = new ArrayList<>();
        for (int i = 0; i < 40; i++) sprites.add(sprite(i));
        int[] skyCols = {GREY, BROWN, NAVY, WHITE, GREEN, ORANGE, DARK, PURPLE};
        for (int k = 0; k < 8; k++) skylines.add(flat(f(128, 24, 0, -24, skyCols[k]), 1));
        for (int k = 0; k < 8; k++) stages.add(stage(k));
        pak(dir, "SPRITE.pak", sprites);
        pak(dir, "MENU.pak", menu());
        pak(dir, "SKYLINE.pak", skylines);
        pak(dir, "VARIOUS.pak", various());
        pak(dir, "TEXT_EN.pak", text());
        pak(dir, "SOUNDS.pak", sounds());
        pak(dir, "STAGE.pak", stages);
    }
}
