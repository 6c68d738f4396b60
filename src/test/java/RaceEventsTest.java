/*
 * Drives a running game through Phone to check what happens during a race: police and helicopter
 * busts, the escape bonus, each pickup and the speed trap, event popups, lap rearming, the pause
 * menu, nitro cells and hide/show handling. Each test starts a quick race with race(), which fills
 * the phone and player fields that the small helpers read, and stop() shuts the phone down after
 * every test. Tests set game fields directly, often inside phone.paused, then poll fields and
 * screens with timeouts, so a broken rule usually shows as a failed wait.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** In-race jobs: police and busts, pickups and the speed trap, track events, pause. */
public class RaceEventsTest {
    /**
     * Stays null if Phone.toMenu never returned, which stop() checks.
     */
    private Phone phone;
    /**
     * The current race's player actor; after a restart it must be read again, because the game
     * then holds a new player object.
     */
    private Object player;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Starts a quick race (first item of the main menu) and waits until the countdown is over. */
    private void race() {
        phone = Phone.toMenu();
        // Screen 3 is where RaceSetupTest waits for the main menu, so SELECT here takes its first
        // item.
        assertEquals(3, phone.getInt("screen"));
        phone.press(Phone.SELECT);
        // Screen 8 alone is not enough: the countdown popup must reach animation 4, the "go"
        // animation in PakGen's HUD sheet, and 30 s leaves room for loading.
        assertTrue(phone.waitFor(() -> phone.getInt("screen") == 8 && popupAnim() == 4, 30000));
        // Read only after the wait, since the player belongs to the race just loaded.
        player = phone.get("player");
    }

    private int popupAnim() {
        Object popup = phone.get("popup");
        // Gives -1 when no popup is shown, so waits for animation 4 or 5 simply keep polling.
        return popup == null ? -1 : Phone.intOf(popup, "animIndex");
    }

    private int of(String field) {
        return Phone.intOf(player, field);
    }

    private int[] state() {
        return (int[]) Phone.of(player, "state");
    }

    /**
     * The three fields are set together. speedLevel follows targetSpeed / 200, so 400 gives level
     * 2 and 800 gives level 4, as the test names say.
     */
    private void heat(int targetSpeed) {
        phone.set("targetSpeed", targetSpeed);
        phone.set("speedLevel", targetSpeed / 200);
        phone.set("spawnTimer", 151);
    }

    /** Puts the player 350 (pos >> 8) short of pickup k at its lane, with that pickup next. */
    private void beforePickup(int k) {
        // pickupData has 5 ints per pickup, and index 3 of each is used as its lateral lane; in
        // PakGen those are 0, -14, 14, 0, 0.
        int[] at = (int[]) phone.get("TrackRenderer.pickupPositions");
        int[] data = (int[]) phone.get("TrackRenderer.pickupData");
        // Making k the next pickup and clearing its taken flag lets one pickup be driven through
        // again, which the speed trap test does with pickup 3.
        phone.set("TrackRenderer.pickupIndex", k);
        ((boolean[]) phone.get("TrackRenderer.pickupTaken"))[k] = false;
        // Places the player 400 << 8 = 102400 distance units before pickup k.
        Phone.setOf(player, "distance", at[k] - (400 << 8));
        Phone.setOf(player, "lateral", data[k * 5 + 3]);
        Phone.setOf(player, "altitude", -(1 << 24));
    }

    /**
     * Scans actors up to actorCount for a kind-12 actor that is not removed and whose state[1] is
     * k.
     */
    private boolean pickupAlive(int k) {
        Object[] actors = (Object[]) phone.get("actors");
        for (int i = 0; i < phone.getInt("actorCount"); i++) {
            Object a = actors[i];
            if (a != null && Phone.intOf(a, "kind") == 12 && !(Boolean) Phone.of(a, "removed")
                    && ((int[]) Phone.of(a, "state"))[1] == k) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that bonusActor is kind 5 and waits for its stage 2, the stage these tests treat as
     * beside the player.
     */
    private Object police() {
        assertTrue(phone.waitFor(() -> phone.get("bonusActor") != null, 5000));
        Object police = phone.get("bonusActor");
        assertEquals(5, Phone.intOf(police, "kind"));
        // The lambda captures this object, so a later change of bonusActor does not change which
        // actor is watched.
        assertTrue(phone.waitFor(() -> Phone.intOf(police, "stage") == 2, 5000));
        return police;
    }

    /** Job 12: heat level 2 brings the police car; stopping beside it busts the player (screen 16). */
    @Test
    public void heatTwoBringsThePoliceAndStoppingBesideItBusts() {
        race();
        // The player must be moving above 25000 before the heat is raised.
        assertTrue(phone.waitFor(() -> of("speed") > 25000, 10000));
        phone.paused(() -> {
            // A known score of 1234 makes the deduction bound below exact.
            phone.set("roundScore", 1234);
            heat(400);
        });
        police();
        assertEquals(8, phone.getInt("screen"));
        // DOWN stays held until up() below, so the player stops beside the police.
        phone.down(Phone.DOWN);
        assertTrue(phone.waitScreen(17, 15000));
        assertEquals(2, phone.getInt("awardKind"));
        assertEquals(1, phone.getInt("attempts"));
        int deduction = phone.getInt("deduction");
        assertTrue(deduction >= 610);
        // The deduction is half the score before the bust, floored to a multiple of 10. At least
        // 1234 before the bust gives 1234 / 20 * 10 = 610, hence the bound above.
        assertEquals((phone.getInt("roundScore") + deduction) / 20 * 10, deduction);
        // A bust clears the heat, so no more police follow.
        assertEquals(0, phone.getInt("targetSpeed"));
        phone.up(Phone.DOWN);
        assertTrue(phone.waitScreen(8, 10000));
        // finishPlace is still -1 after the first bust, so the race goes on.
        assertEquals(-1, phone.getInt("finishPlace"));
    }

    /** Job 12: at heat 4 the helicopter (past the gantries, which send it away) busts through screen 15. */
    @Test
    public void heatFourHelicopterLocksOnAndBusts() {
        race();
        phone.paused(() -> {
            // 1400 << 11 = 2867200; PakGen's roadside layout also uses pos >> 11 units.
            Phone.setOf(player, "distance", 1400 << 11);
            heat(800);
        });
        assertTrue(phone.waitFor(() -> phone.get("bonusActor") != null, 5000));
        // At heat 4 the bonus actor is kind 10, not the police car's kind 5.
        assertEquals(10, Phone.intOf(phone.get("bonusActor"), "kind"));
        // Player flag 0x2000000 is the lock-on this test waits for, and it must be clear again
        // once the race resumes.
        assertTrue(phone.waitFor(() -> (of("flags") & 0x2000000) != 0, 15000));
        assertTrue(phone.waitScreen(17, 10000));
        assertEquals(1, phone.getInt("awardKind"));
        assertEquals(0, of("speed"));
        assertTrue(phone.waitScreen(8, 10000));
        assertEquals(0, of("flags") & 0x2000000);
    }

    /** Rule: a second bust in a quick race ends it in place 7, which pays no prize. */
    @Test
    public void secondBustEndsTheRaceInLastPlace() {
        race();
        // DOWN is held from the start, so the bust comes without an escape.
        phone.down(Phone.DOWN);
        phone.paused(() -> {
            // attempts 1 stands for a bust already suffered in this race.
            phone.set("attempts", 1);
            heat(400);
        });
        assertTrue(phone.waitScreen(17, 15000));
        assertEquals(2, phone.getInt("awardKind"));
        assertTrue(phone.waitScreen(8, 10000));
        assertEquals(2, phone.getInt("attempts"));
        // Place 7 lies past third, the last prize place.
        assertEquals(7, phone.getInt("finishPlace"));
        assertTrue(phone.waitScreen(14, 20000));
    }

    /** Rule: boosting away from the police car beside the player pays 5000 and the next heat level. */
    @Test
    public void boostingAwayFromThePolicePaysTheEscapeBonus() {
        race();
        assertTrue(phone.waitFor(() -> of("speed") > 25000, 10000));
        phone.paused(() -> heat(400));
        Object police = police();
        // One UP press while the police are beside the player boosts away.
        phone.press(Phone.UP);
        // Stage 98 or more marks the police as left behind.
        assertTrue(phone.waitFor(() -> Phone.intOf(police, "stage") >= 98, 5000));
        // tallies[0] counts escapes.
        assertEquals(1, ((int[]) phone.get("tallies"))[0]);
        assertTrue(phone.getInt("roundScore") >= 5000);
        // At least 600 is heat level 3 under heat()'s / 200 rule, one above the 400 set.
        assertTrue(phone.getInt("targetSpeed") >= 600);
        assertEquals(8, phone.getInt("screen"));
    }

    /** Job 13: each pickup type does its effect; the speed trap pays on lap 2 at speed. */
    @Test
    public void eachPickupDoesItsEffect() {
        race();
        phone.paused(() -> {
            beforePickup(0);
            // Making lapsDone 1 turns the current lap into lap 2, which the speed trap later
            // needs.
            phone.set("lapsDone", 1);
        });
        // In PakGen's stage, pickup 0 is type 4, and that type sets doublePoints.
        assertTrue(phone.waitFor(() -> (Boolean) phone.get("doublePoints"), 5000));
        // Cutting slowmoTimer to 3 is what lets doublePoints end within the 3 s wait.
        phone.paused(() -> phone.set("slowmoTimer", 3));
        assertTrue(phone.waitFor(() -> !(Boolean) phone.get("doublePoints"), 3000));

        phone.paused(() -> {
            beforePickup(1);
            // Nitro cells in state[3] start at 2, so a type 3 pickup shows as a rise to 3.
            state()[3] = 2;
        });
        assertTrue(phone.waitFor(() -> state()[3] == 3, 5000));

        phone.paused(() -> beforePickup(2));
        // Pickup 2 is type 1, which raises tension above 3000.
        assertTrue(phone.waitFor(() -> of("tension") > 3000, 3000));

        phone.paused(() -> {
            beforePickup(3);
            Phone.setOf(player, "speed", 110000);
            // Speed and state[1] are set to the same value so the trap reads 110000.
            state()[1] = 110000;
        });
        assertTrue(phone.waitScreen(17, 5000));
        assertEquals(3, phone.getInt("awardKind"));
        // The trap pays 70 for each unit of trapSpeed above 130. The 180 floor from the next test
        // gives (180 - 130) * 70 = 3500, the least asserted.
        int payout = (phone.getInt("trapSpeed") - 130) * 70;
        assertTrue(payout >= 50 * 70);
        // tallies[7] keeps the trap payout.
        assertEquals(payout, ((int[]) phone.get("tallies"))[7]);
        assertTrue(phone.getInt("roundScore") >= payout);
        assertTrue(phone.waitScreen(8, 10000));

        phone.paused(() -> {
            beforePickup(4);
            // Pickup 4 is type 2. It must zero this targetSpeed of 300 and mark itself taken.
            phone.set("targetSpeed", 300);
        });
        // This is the game's own array, so the lambda sees the taken flag change.
        boolean[] taken = (boolean[]) phone.get("TrackRenderer.pickupTaken");
        assertTrue(phone.waitFor(() -> taken[4] && phone.getInt("targetSpeed") == 0, 5000));
    }

    /** Rule: the speed trap pays nothing on lap 1, nor on lap 2 below 180. */
    @Test
    public void speedTrapPaysOnlyOnLapTwoAtSpeed() {
        race();
        phone.paused(() -> {
            beforePickup(3);
            Phone.setOf(player, "speed", 110000);
            state()[1] = 110000;
        });
        // On lap 1 pickup 3 is passed: the index moves on to 4 and its actor goes, with no trap
        // reading.
        assertTrue(phone.waitFor(() -> phone.getInt("TrackRenderer.pickupIndex") == 4 && !pickupAlive(3), 5000));
        assertEquals(0, phone.getInt("trapSpeed"));
        assertEquals(-1, phone.getInt("awardKind"));

        phone.paused(() -> {
            beforePickup(3);
            phone.set("lapsDone", 1);
            Phone.setOf(player, "speed", 60000);
            // 60000 is meant to give a trap reading under 180, the limit for a payout.
            state()[1] = 60000;
        });
        assertTrue(phone.waitFor(() -> phone.getInt("trapSpeed") > 0, 5000));
        assertTrue(phone.getInt("trapSpeed") < 180);
        // Five more frames give any award time to appear before its absence is checked.
        phone.frames(5);
        assertEquals(-1, phone.getInt("awardKind"));
        assertEquals(0, ((int[]) phone.get("tallies"))[7]);
    }

    /** Job 15: reaching an event's position shows its popup until its animation has run. */
    @Test
    public void reachingAnEventShowsItsPopup() {
        race();
        // Waits for the countdown popup to clear first, so the next popup seen belongs to the
        // event.
        assertTrue(phone.waitFor(() -> phone.get("popup") == null, 5000));
        Object track = phone.get("track");
        int at = ((int[]) Phone.of(track, "stageOffsets"))[0];
        // Both at and 160 are in distance >> 11 units, so the player starts 160 of them before the
        // first event.
        phone.paused(() -> Phone.setOf(player, "distance", (at - 160) << 11));
        // Animation 5 is the first of the event popup animations, 5 to 8, in PakGen's HUD sheet.
        assertTrue(phone.waitFor(() -> popupAnim() == 5, 5000));
        // Reaching event 0 moves eventIndex on to 1.
        assertEquals(1, Phone.intOf(track, "eventIndex"));
        assertEquals(33, Phone.intOf(phone.get("popup"), "altitude"));
        // The popup goes away once its animation has run; the wait allows 8 s.
        assertTrue(phone.waitFor(() -> phone.get("popup") == null, 8000));
    }

    /** Rule: a new lap shows the events and pickups again, except a collected type 2 pickup. */
    @Test
    public void newLapRearmsEventsAndPickupsButNotATakenTypeTwo() {
        race();
        Object track = phone.get("track");
        int[] road = (int[]) phone.get("TrackRenderer.distanceValues");
        boolean[] blocked = (boolean[]) phone.get("TrackRenderer.pickupTaken");
        phone.paused(() -> {
            // The last road value << 8 is the lap end in distance units, so 2000 short of it the
            // line is a few frames ahead.
            Phone.setOf(player, "distance", (road[road.length - 1] << 8) - 2000);
            Phone.setOf(track, "eventIndex", 2);
            // eventIndex 2 and pickupIndex 5 mark everything as passed, so the reset to 0 on the
            // new lap is visible.
            phone.set("TrackRenderer.pickupIndex", 5);
            // Pickup 0 is type 4 and pickup 4 is type 2; only the type 2 flag may survive the new
            // lap.
            blocked[0] = true;
            blocked[4] = true;
        });
        assertTrue(phone.waitFor(() -> phone.getInt("lapsDone") == 1, 5000));
        assertEquals(0, Phone.intOf(track, "eventIndex"));
        assertEquals(0, phone.getInt("TrackRenderer.pickupIndex"));
        assertFalse(blocked[0]);
        assertTrue(blocked[4]);
    }

    /** Job 16: a soft key pauses the race; the pause menu sets the sound level and resumes. */
    @Test
    public void softKeyPausesAndThePauseMenuSetsSoundAndResumes() {
        race();
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitScreen(12, 3000));
        // savedScreen remembers the race screen that resume returns to.
        assertEquals(8, phone.getInt("savedScreen"));
        int distance = of("distance");
        phone.keys(Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.getInt("menuIndex"));
        phone.press(Phone.RIGHT);
        // Sound levels cycle from 0 to 3: RIGHT takes 0 to 1; LEFT twice goes 1, 0, then wraps to
        // 3; RIGHT wraps 3 to 0, and level 0 turns sound off.
        assertEquals(1, phone.getInt("soundLevel"));
        assertTrue((Boolean) phone.get("soundEnabled"));
        phone.keys(Phone.LEFT, Phone.LEFT);
        assertEquals(3, phone.getInt("soundLevel"));
        phone.keys(Phone.RIGHT);
        assertEquals(0, phone.getInt("soundLevel"));
        assertFalse((Boolean) phone.get("soundEnabled"));
        // An unchanged distance shows the race stands still while paused.
        assertEquals(distance, of("distance"));
        // UP twice goes back from row 2 to row 0, where SELECT resumes.
        phone.keys(Phone.UP, Phone.UP, Phone.SELECT);
        assertTrue(phone.waitScreen(8, 3000));
        assertTrue(phone.waitFor(() -> of("distance") > distance, 3000));
    }

    /** Rule: each 5000 of a race's score adds a nitro cell, counted afresh in a restarted race. */
    @Test
    public void every5000OfScoreAddsANitroCellInEachRace() {
        race();
        phone.paused(() -> {
            // A score of 10000 is two lots of 5000, so the cells go from 2 to 4.
            state()[3] = 2;
            phone.set("roundScore", 10000);
        });
        assertTrue(phone.waitFor(() -> state()[3] == 4, 3000));
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitScreen(12, 3000));
        // DOWN then SELECT asks to restart, which first opens confirm screen 4.
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitScreen(4, 3000));
        phone.press(Phone.SELECT);
        // A new player object shows the race was rebuilt.
        assertTrue(phone.waitFor(() -> phone.get("player") != player, 10000));
        assertTrue(phone.waitFor(() -> phone.getInt("screen") == 8 && popupAnim() == 4, 20000));
        player = phone.get("player");
        phone.paused(() -> {
            state()[3] = 2;
            // In the new race 5000 adds just one cell, so the count starts afresh and the last
            // race's 10000 is not carried over.
            phone.set("roundScore", 5000);
        });
        assertTrue(phone.waitFor(() -> state()[3] == 3, 3000));
    }

    /** Job 16: restart and exit each act only after their confirm. */
    @Test
    public void restartAndExitActAfterAConfirm() {
        race();
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitScreen(12, 3000));
        phone.set("roundScore", 777);
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitScreen(4, 3000));
        // SOFT_LEFT on the confirm screen backs out to the pause menu, and the score of 777 stays.
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitScreen(12, 3000));
        assertEquals(777, phone.getInt("roundScore"));
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitScreen(4, 3000));
        phone.press(Phone.SELECT);
        assertTrue(phone.waitFor(() -> phone.get("player") != player, 10000));
        assertTrue(phone.waitFor(() -> phone.getInt("screen") == 8 && popupAnim() == 4, 20000));
        // A confirmed restart zeroes the score.
        assertEquals(0, phone.getInt("roundScore"));

        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitScreen(12, 3000));
        // UP then SELECT asks to exit, again through screen 4.
        phone.keys(Phone.UP, Phone.SELECT);
        assertTrue(phone.waitScreen(4, 3000));
        Object pump = phone.get("eventPump");
        assertTrue((Boolean) Phone.of(pump, "running"));
        // Holding SELECT confirms: the event pump stops and the screen becomes -1.
        phone.down(Phone.SELECT);
        assertTrue(phone.waitFor(() -> !(Boolean) Phone.of(pump, "running"), 3000));
        assertEquals(-1, phone.getInt("screen"));
    }

    /** Job 16: hiding the game pauses a race, and quitting to the menu asks first. */
    @Test
    public void hidingPausesTheRaceAndQuitGoesToTheMenu() {
        race();
        // hideNotify marks the game hidden, and one loop runs before the show.
        phone.call("hideNotify");
        assertTrue((Boolean) phone.get("hidden"));
        phone.nextLoop();
        phone.call("showNotify");
        // On show, the race comes back paused on screen 12, with the race screen saved.
        assertEquals(12, phone.getInt("screen"));
        assertEquals(8, phone.getInt("savedScreen"));
        phone.frames(2);
        phone.keys(Phone.UP, Phone.UP, Phone.SELECT);
        assertTrue(phone.waitScreen(4, 3000));
        // Hiding on the confirm screen also comes back to the pause screen.
        phone.call("hideNotify");
        phone.nextLoop();
        phone.call("showNotify");
        assertEquals(12, phone.getInt("screen"));
        phone.frames(2);
        phone.keys(Phone.UP, Phone.UP, Phone.SELECT);
        assertTrue(phone.waitScreen(4, 3000));
        phone.press(Phone.SELECT);
        // Confirming the quit leads to screen 14 with the score cleared.
        assertTrue(phone.waitScreen(14, 10000));
        assertEquals(0, phone.getInt("roundScore"));
    }
}
