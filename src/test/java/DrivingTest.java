import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * In-race jobs: driving (8), opponents and rank (10), traffic collisions (11), off-road and
 * wreck (14), and the rules they rest on. Each test starts a quick race (car 0, stage 0) through
 * the menus with the stage's traffic and pickups switched off, so that only what a test brings in
 * can touch the car. In a race the car accelerates by itself; DOWN brakes, LEFT and RIGHT steer
 * and UP fires the nitro.
 */
public class DrivingTest {
    /** Start of the long straight (road units 16392..40968 have no curve), as a player distance. */
    private static final int STRAIGHT = 16400 << 8;
    private static final int WRECK = 0x4000000;

    private Phone phone;
    private Object player;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    private void race() {
        phone = Phone.toMenu();
        assertEquals(3, phone.getInt("screen"));
        phone.set("unlockedCount", 1);
        phone.set("unlockedStages", 1);
        phone.press(Phone.SELECT);
        do {
            // the first countdown frame runs one screen 8 frame inside screen 7
            assertTrue(phone.waitScreen(8, 30000));
            frames(2);
        } while (phone.getInt("screen") != 8);
        player = phone.get("player");
        phone.paused(() -> {
            byte[] templates = (byte[]) phone.get("TrackRenderer.tileData");
            for (int i = 1; i < templates.length; i += 8) {
                templates[i] = -1;
            }
            for (byte[] lane : (byte[][]) phone.get("TrackRenderer.spawners")) {
                lane[1] = -1;
            }
            Arrays.fill((boolean[]) phone.get("TrackRenderer.pickupTaken"), true);
        });
    }

    /** Sets the player's speed and target speed (and its distance if not negative). */
    private void cruise(int distance, int speed) {
        phone.paused(() -> {
            if (distance >= 0) {
                Phone.setOf(player, "distance", distance);
            }
            Phone.setOf(player, "speed", speed);
            state()[1] = speed;
        });
    }

    /** Lets the lane's spawner bring in one actor of the kind, and returns it. */
    private Object spawn(int lane, int kind) {
        byte[][] spawners = (byte[][]) phone.get("TrackRenderer.spawners");
        int[] timers = (int[]) phone.get("TrackRenderer.spawnerTimers");
        phone.paused(() -> {
            spawners[lane][1] = (byte) kind;
            timers[lane * 3] = timers[lane * 3 + 2] + 1;
        });
        Object[] found = new Object[1];
        assertTrue(phone.waitFor(() -> (found[0] = find(kind)) != null, 3000));
        spawners[lane][1] = -1;
        return found[0];
    }

    private Object find(int kind) {
        Object[] actors = (Object[]) phone.get("actors");
        for (int i = 0; i < phone.getInt("actorCount"); i++) {
            if (actors[i] != null && Phone.intOf(actors[i], "kind") == kind) {
                return actors[i];
            }
        }
        return null;
    }

    /** The last opponent (rank 2), held in lane 2 with no lane change due; the player clear. */
    private Object rival() {
        Object rival = ((Object[]) phone.get("actors"))[phone.getInt("actorBase") + 2];
        int[] lane = (int[]) Phone.of(rival, "state");
        phone.paused(() -> {
            lane[2] = 2;
            lane[3] = Integer.MAX_VALUE;
            Phone.setOf(player, "lateral", -20);
        });
        return rival;
    }

    /** Puts the actor the given distance ahead of the player, between two frames. */
    private void ahead(Object actor, int gap) {
        phone.paused(() -> Phone.setOf(actor, "distance", pl("distance") + gap));
    }

    private int pl(String field) {
        return Phone.intOf(player, field);
    }

    private int[] state() {
        return (int[]) Phone.of(player, "state");
    }

    private int[] tallies() {
        return (int[]) phone.get("tallies");
    }

    /** Frame number and grip read within one frame. */
    private int[] gripSample() {
        while (true) {
            int tick = phone.getInt("frameTick");
            int fuel = phone.getInt("Actor.fuel");
            if (phone.getInt("frameTick") == tick) {
                return new int[] {tick, fuel};
            }
        }
    }

    private void frames(int n) {
        int end = phone.getInt("frameTick") + n;
        assertTrue(phone.waitFor(() -> phone.getInt("frameTick") >= end, 5000));
    }

    /** Waits at most n frames for the condition, so that later track (curves) cannot meet it. */
    private boolean within(int n, BooleanSupplier condition) {
        int end = phone.getInt("frameTick") + n;
        phone.waitFor(() -> condition.getAsBoolean() || phone.getInt("frameTick") > end, 10000);
        return condition.getAsBoolean();
    }

    /** Job 8: the steering keys move the car sideways, braking slows it, nitro spends a charge. */
    @Test
    public void steeringBrakingAndNitro() {
        race();
        int max = phone.getInt("Actor.maxSpeed");
        cruise(STRAIGHT, max);
        frames(2);
        assertEquals(max, pl("speed"));
        phone.down(Phone.DOWN);
        assertTrue("DOWN brakes", within(24, () -> pl("speed") < max - 1000));
        phone.up(Phone.DOWN);
        assertEquals(5, state()[3]);
        phone.down(Phone.UP);
        assertTrue("UP boosts", within(8, () -> pl("speed") > max + 2000));
        phone.up(Phone.UP);
        assertEquals(4, state()[3]);
        phone.down(Phone.LEFT);
        assertTrue("LEFT", within(8, () -> pl("lateral") > 10));
        phone.up(Phone.LEFT);
        phone.down(Phone.RIGHT);
        assertTrue("RIGHT", within(16, () -> pl("lateral") < -10));
        phone.up(Phone.RIGHT);
    }

    /** Job 10: overtaking the opponent just ahead (on nitro: they keep pace) takes its place. */
    @Test
    public void passingAnOpponentImprovesThePlace() {
        race();
        Object rival = rival();
        cruise(-1, 80000);
        ahead(rival, 45000);
        assertEquals(3, phone.getInt("rankPos"));
        assertEquals(2, Phone.intOf(rival, "rank"));
        phone.down(Phone.UP);
        assertTrue(within(30, () -> pl("distance") > Phone.intOf(rival, "distance")));
        phone.up(Phone.UP);
        assertEquals(2, phone.getInt("rankPos"));
        assertEquals(3, Phone.intOf(rival, "rank"));
    }

    /**
     * Job 10 by driving: the nearest opponent ahead runs about a sixth slower than the player (the
     * stage's speed factors), enough to close the 2048000 start gap within three laps.
     */
    @Test
    public void theNearestOpponentAheadGivesGround() {
        race();
        Object rival = rival();
        Object[] actors = (Object[]) phone.get("actors");
        int base = phone.getInt("actorBase");
        int max = phone.getInt("Actor.maxSpeed");
        phone.paused(() -> {
            Phone.setOf(player, "distance", STRAIGHT);
            Phone.setOf(player, "speed", max);
            state()[1] = max;
            for (int i = 0; i < 2; i++) {
                Phone.setOf(actors[base + i], "distance", STRAIGHT + 2048000);
            }
            Phone.setOf(rival, "distance", STRAIGHT + 1000000);
        });
        frames(30);
        int[] run = new int[2];
        phone.paused(() -> {
            run[0] = pl("distance") - STRAIGHT;
            run[1] = Phone.intOf(rival, "distance") - STRAIGHT - 1000000;
        });
        assertTrue(run[0] - run[1] > run[0] / 8);
    }

    /** Rule: the place is given back only once the passed opponent is more than 67840 ahead. */
    @Test
    public void anOpponentPullingAwayTakesThePlaceBack() {
        race();
        Object rival = rival();
        ahead(rival, 20000);
        assertTrue(within(5, () -> phone.getInt("rankPos") == 2));
        ahead(rival, 60000);
        frames(3);
        assertEquals(2, phone.getInt("rankPos"));
        ahead(rival, 100000);
        assertTrue(within(5, () -> phone.getInt("rankPos") == 3));
        assertEquals(2, Phone.intOf(rival, "rank"));
    }

    /** Rule: an opponent's lane change from an outer lane bounces back onto the road's lanes. */
    @Test
    public void opponentLaneChangesStayOnTheRoad() {
        race();
        Object[] actors = (Object[]) phone.get("actors");
        int base = phone.getInt("actorBase");
        int lanes = phone.getInt("TrackRenderer.sideCount");
        for (int round = 0; round < 8; round++) {
            phone.paused(() -> {
                for (int i = 0; i < 3; i++) {
                    int[] lane = (int[]) Phone.of(actors[base + i], "state");
                    lane[2] = i == 2 ? lanes - 1 : 0;
                    lane[3] = 0;
                }
            });
            frames(2);
            for (int i = 0; i < 3; i++) {
                int lane = ((int[]) Phone.of(actors[base + i], "state"))[2];
                assertTrue("lane " + lane, lane >= 0 && lane < lanes);
            }
        }
    }

    /**
     * Job 11: running into a car of the traffic counts it, scores 200 and adds 15 heat. The car is
     * pushed out by half the overlap, away from the player, then its knock of 24 halves to 0 (24 +
     * 12 + 6 + 3 + 2 = 47).
     */
    @Test
    public void hittingTrafficGivesItsTallyPointsAndHeat() {
        race();
        cruise(-1, 80000);
        Object car = spawn(0, 2);
        phone.paused(() -> {
            Phone.setOf(player, "lateral", Phone.intOf(car, "lateral") + 16);
            Phone.setOf(car, "distance", pl("distance") + (450 << 8));
        });
        int before = Phone.intOf(car, "lateral");
        assertTrue(within(15, () -> tallies()[2] > 0));
        frames(6);
        assertEquals(1, tallies()[2]);
        assertEquals(200, phone.getInt("roundScore"));
        assertEquals(15, phone.getInt("targetSpeed"));
        int overlap = pl("halfWidth") + Phone.intOf(car, "halfWidth") - 16;
        assertEquals(before - (overlap >> 1) - 47, Phone.intOf(car, "lateral"));
    }

    /** Rule: a rear-ended opponent is knocked sideways, and the knock dies out and clears its flag. */
    @Test
    public void anOpponentsKnockDiesOut() {
        race();
        Object rival = rival();
        int[] knock = (int[]) Phone.of(rival, "state");
        cruise(-1, 80000);
        phone.paused(() -> Phone.setOf(player, "lateral", Phone.intOf(rival, "lateral") - 16));
        ahead(rival, 45000);
        assertTrue(within(5, () -> tallies()[3] > 0));
        assertTrue(within(20, () -> knock[0] == 0 && (Phone.intOf(rival, "flags") & 0x40000) == 0));
    }

    /**
     * Job 11: hitting a road object counts it once, scores 300 and adds 25 heat. One that stands
     * (animation 1) is knocked away, and its sideways knock dies out.
     */
    @Test
    public void hittingARoadObjectKnocksItAway() {
        race();
        cruise(-1, 80000);
        Object thing = spawn(0, 6);
        phone.paused(() -> {
            Phone.setOf(thing, "animIndex", 1);
            Phone.setOf(player, "lateral", Phone.intOf(thing, "lateral") + 16);
            Phone.setOf(thing, "distance", pl("distance") + (600 << 8));
        });
        assertTrue(within(5, () -> tallies()[6] > 0));
        int[] knock = (int[]) Phone.of(thing, "state");
        assertTrue(within(3, () -> knock[0] == 0));
        assertFalse((Boolean) Phone.of(thing, "removed"));
        frames(3);
        assertEquals(1, tallies()[6]);
        assertEquals(300, phone.getInt("roundScore"));
        assertEquals(25, phone.getInt("targetSpeed"));
    }

    /** Rule: hitting oncoming traffic head-on stops the car dead and empties its grip: a wreck. */
    @Test
    public void headOnCrashStopsTheCarAndWrecksIt() {
        race();
        cruise(STRAIGHT, phone.getInt("Actor.maxSpeed"));
        Object car = spawn(2, 3);
        phone.paused(() -> {
            Phone.setOf(player, "lateral", Phone.intOf(car, "lateral"));
            Phone.setOf(car, "distance", pl("distance") + (850 << 8));
        });
        assertTrue(within(10, () -> (pl("flags") & WRECK) != 0));
        assertTrue(pl("speed") < 2560);
        assertEquals(-1, Phone.intOf(car, "speed"));
        assertEquals(0, tallies()[2]);
    }

    /** Job 14: off the road the car slows, runs out of grip, wrecks, restarts at the centre. */
    @Test
    public void offRoadSlowsWrecksAndRecovers() {
        race();
        int max = phone.getInt("Actor.maxSpeed");
        cruise(STRAIGHT, max);
        frames(2);
        assertEquals(max, pl("speed"));
        phone.paused(() -> Phone.setOf(player, "lateral", phone.getInt("TrackRenderer.roadHalfWidth") + 4));
        assertTrue("out of grip", within(45, () -> (pl("flags") & WRECK) != 0));
        assertTrue(pl("speed") < max / 3);
        assertTrue(within(3, () -> pl("animIndex") == 30));
        assertTrue("recovers", within(70, () -> (pl("flags") & WRECK) == 0));
        assertEquals(0, pl("lateral"));
        assertTrue(phone.getInt("Actor.fuel") >= phone.getInt("Actor.fuelMax"));
        assertTrue(pl("speed") < max / 4);
    }

    /** Rule: grip refills by car byte 51 a frame up to full, no restart; by byte 52 while empty. */
    @Test
    public void gripRefillsSlowlyOnTheRoadAndFasterWhenEmpty() {
        race();
        byte[] cars = (byte[]) phone.get("carData");
        int full = phone.getInt("Actor.fuelMax");
        phone.paused(() -> {
            Phone.setOf(player, "lateral", 20);
            phone.set("Actor.fuel", full - 8);
        });
        int[] from = gripSample();
        frames(5);
        int[] to = gripSample();
        assertEquals(cars[51] * (to[0] - from[0]), to[1] - from[1], cars[51]);
        frames(6);
        assertTrue(phone.getInt("Actor.fuel") >= full);
        assertEquals(20, pl("lateral"));
        assertEquals(0, pl("flags") & WRECK);
        phone.paused(() -> phone.set("Actor.fuel", 0));
        assertTrue(within(3, () -> (pl("flags") & WRECK) != 0));
        from = gripSample();
        frames(10);
        to = gripSample();
        assertEquals(cars[52] * (to[0] - from[0]), to[1] - from[1], cars[52]);
    }

    /** Rule: the gear is the lowest whose limit (gear byte 1, speed >> 10) covers the speed. */
    @Test
    public void gearFollowsTheSpeedUpToTheTopGear() {
        race();
        int[][] speedGear = {{20000, 0}, {45000, 1}, {70000, 2}, {95000, 3}, {115000, 4},
            {150000, 4}};
        for (int[] sg : speedGear) {
            cruise(STRAIGHT, sg[0]);
            frames(2);
            assertEquals("speed " + sg[0], sg[1], phone.getInt("gearIndex"));
        }
    }
}
