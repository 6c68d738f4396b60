import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class RaceSetupTest {
    private static final int WAIT = 30000;
    private static final int FAR_BEHIND = -4000000;
    private Phone p;

    @After
    public void stop() {
        if (p != null) {
            p.stop();
        }
    }

    private void menu() {
        p = Phone.toMenu();
        assertTrue(p.waitScreen(3, WAIT));
    }

    private boolean showing(int row) {
        return p.get("menuItems") == ((int[][]) p.get("menuTable"))[row];
    }

    private Object player() {
        return p.get("player");
    }

    /** Waits for the countdown (screen 7) to have run its first frame. */
    private void waitLoaded() {
        assertTrue(p.waitScreen(7, WAIT));
        assertTrue(p.waitFor(() -> p.get("popup") != null, WAIT));
    }

    private void waitRacing() {
        assertTrue(p.waitScreen(8, WAIT));
        assertTrue(p.waitFor(() -> Phone.intOf(player(), "speed") > 0, WAIT));
    }

    /**
     * Pauses the race, puts the player 200000 before the line with the given laps done and each
     * opponent at the given gap from the player, and resumes.
     */
    private void nearLine(int laps, int... gaps) {
        p.press(Phone.SOFT_RIGHT);
        assertTrue(p.waitScreen(12, WAIT));
        int[] road = (int[]) p.get("TrackRenderer.distanceValues");
        int pos = (road[road.length - 1] << 8) - 200000;
        Object[] actors = (Object[]) p.get("actors");
        for (int i = 0; i < gaps.length; i++) {
            Phone.setOf(actors[p.getInt("actorBase") + i], "distance", pos + gaps[i]);
        }
        Phone.setOf(player(), "distance", pos);
        p.set("lapsDone", laps);
        p.press(Phone.SOFT_RIGHT);
        assertTrue(p.waitScreen(8, WAIT));
    }

    /** Waits until the condition holds and the screen it leads to has drawn its first frame. */
    private void drawn(BooleanSupplier entered) {
        assertTrue(p.waitFor(entered, WAIT));
        p.frames(1);
        assertTrue(p.waitFor(() -> p.getInt("frameTick") > 1, WAIT));
    }

    private void waitResults() {
        drawn(() -> p.getInt("screen") == 19);
    }

    /** Skips both results pages and waits until the game has left them. */
    private void skipResults() {
        p.press(Phone.SELECT);
        drawn(() -> p.getInt("resultPhase") == 1);
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(() -> p.getInt("screen") != 19, WAIT));
    }

    /** Career straight into stage 0 and car 0, while the challenge is locked. */
    private void careerRace() {
        p.keys(Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.SELECT);
        waitRacing();
    }

    /** Job 4: quick race picks an unlocked car and stage, counts down, then races. */
    @Test
    public void quickRaceCountsDownThenRaces() {
        menu();
        p.press(Phone.SELECT);
        waitLoaded();
        assertEquals(0, p.getInt("gameMode"));
        assertTrue(p.getInt("carIndex") < p.getInt("unlockedCount"));
        assertTrue(p.getInt("stageChoice") < p.getInt("unlockedStages"));
        assertEquals(p.getInt("stageChoice"), p.getInt("TrackRenderer.stageIndex"));
        assertEquals(3, Phone.intOf(p.get("popup"), "animIndex"));
        assertEquals(0, Phone.intOf(player(), "speed"));
        waitRacing();
        assertEquals(3, p.getInt("opponentCount"));
        assertEquals(-1, p.getInt("finishPlace"));
    }

    /** Job 5: left/right cycle the 8 stages; a locked one refuses, an unlocked one opens car select. */
    @Test
    public void careerStageSelectCyclesAndRefusesLocked() {
        menu();
        p.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(showing(2));
        p.keys(Phone.RIGHT, Phone.LEFT, Phone.LEFT);
        assertEquals(7, p.getInt("stageChoice"));
        p.press(Phone.SELECT);
        assertTrue(showing(2));
        assertEquals(3, p.getInt("screen"));
        p.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, p.getInt("stageChoice"));
        p.press(Phone.SELECT);
        assertTrue(showing(3));
    }

    /** Job 6: left/right pick the car, up/down the paint; a locked car refuses; select races them. */
    @Test
    public void carAndPaintSelectRacesWithThem() {
        menu();
        p.keys(Phone.DOWN, Phone.SELECT, Phone.SELECT);
        assertTrue(showing(3));
        p.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, p.getInt("carIndex"));
        p.press(Phone.SELECT);
        assertTrue(showing(3));
        assertEquals(3, p.getInt("screen"));
        p.keys(Phone.LEFT, Phone.UP, Phone.UP);
        assertEquals(1, p.getInt("carIndex"));
        assertEquals(1, p.getInt("paintIndex"));
        p.keys(Phone.DOWN, Phone.DOWN);
        assertEquals(0, p.getInt("paintIndex"));
        p.press(Phone.UP);
        p.press(Phone.SELECT);
        waitLoaded();
        assertEquals(1, p.getInt("carIndex"));
        assertEquals(2, Phone.intOf(player(), "palette"));
    }

    /** Job 7: an unlocked challenge opens the mode menu; a class sets heat and stake; a win pays it. */
    @Test
    public void challengeClassSetsHeatAndWinPaysStake() {
        menu();
        p.set("money", 60000);
        p.set("challengeLocked", false);
        p.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(showing(1));
        p.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(showing(4));
        assertEquals(1, p.getInt("gameMode"));
        p.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(showing(3));
        p.press(Phone.SELECT);
        waitLoaded();
        assertEquals(600, p.getInt("targetSpeed"));
        assertEquals(3, p.getInt("speedLevel"));
        assertEquals(10000, p.getInt("bonusPrize"));
        assertEquals(1, p.getInt("opponentCount"));
        waitRacing();
        nearLine(2, FAR_BEHIND);
        waitResults();
        int score = p.getInt("roundScore");
        skipResults();
        assertEquals(60000 + score + 10000, p.getInt("money"));
        assertTrue(p.waitScreen(3, WAIT));
        assertTrue(showing(1));
    }

    /** Job 9: the third lap fixes the place; first place pays 5000; the results bank it, saved. */
    @Test
    public void thirdLapFixesPlaceAndPrizeIsBankedAndSaved() {
        menu();
        careerRace();
        nearLine(1, FAR_BEHIND, FAR_BEHIND, FAR_BEHIND);
        assertTrue(p.waitFor(() -> p.getInt("lapsDone") == 2, WAIT));
        assertEquals(-1, p.getInt("finishPlace"));
        nearLine(2, FAR_BEHIND, FAR_BEHIND, FAR_BEHIND);
        assertTrue(p.waitFor(() -> p.getInt("finishPlace") != -1, WAIT));
        assertEquals(0, p.getInt("finishPlace"));
        int score = p.getInt("roundScore");
        waitResults();
        assertEquals(score + 5000, p.getInt("roundScore"));
        skipResults();
        assertEquals(score + 5000, p.getInt("money"));
        p.set("money", 0);
        assertEquals(Boolean.TRUE, p.call("saveLoadRecord", false));
        assertEquals(score + 5000, p.getInt("money"));
    }

    /** Job 17: money past the prices unlocks a car, a stage and the challenge; the results show it. */
    @Test
    public void resultsUnlockCarStageAndChallenge() {
        menu();
        p.set("money", 44000);
        p.set("unlockedCount", 5);
        p.set("unlockedStages", 5);
        careerRace();
        nearLine(2, FAR_BEHIND, FAR_BEHIND, FAR_BEHIND);
        p.set("roundScore", 3000);
        waitResults();
        p.press(Phone.SELECT);
        drawn(() -> p.getInt("resultPhase") == 1);
        assertEquals(1, p.getInt("counter"));
        assertEquals(1, p.getInt("scratch"));
        assertEquals(6, p.getInt("unlockedCount"));
        assertEquals(6, p.getInt("unlockedStages"));
        assertFalse((Boolean) p.get("challengeLocked"));
        p.press(Phone.SELECT);
        assertTrue(p.waitScreen(14, WAIT));
        p.press(53);
        assertTrue(p.waitScreen(3, WAIT));
        p.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(showing(1));
    }

    /** Every one of the 8 stages loads to its end through the game's race loading (restart). */
    @Test
    public void everyStageLoads() {
        menu();
        p.press(Phone.SELECT);
        waitLoaded();
        Object[] skylines = (Object[]) p.get("stageSprites");
        for (int k = 0; k < 8; k++) {
            p.press(Phone.SOFT_RIGHT);
            assertTrue(p.waitScreen(12, WAIT));
            p.set("stageChoice", k);
            p.keys(Phone.DOWN, Phone.SELECT);
            assertTrue(p.waitScreen(4, WAIT));
            p.press(Phone.SELECT);
            waitLoaded();
            Object track = p.get("track");
            assertEquals(k, p.getInt("TrackRenderer.stageIndex"));
            assertEquals(1, p.getInt("TrackRenderer.sectionIndex"));
            assertSame(skylines[k], p.get("TrackRenderer.spriteSet"));
            assertNotNull(((Object[]) Phone.of(track, "roadImagesA"))[1]);
            assertNotNull(Phone.of(track, "stageOffsets"));
        }
    }

    /** Rule: third place is the last prize place (1500); fourth pays nothing and has no results. */
    @Test
    public void prizeByPlaceEndsAtThird() {
        menu();
        careerRace();
        nearLine(2, 1200000, 1000000, FAR_BEHIND);
        assertTrue(p.waitFor(() -> p.getInt("finishPlace") != -1, WAIT));
        assertEquals(2, p.getInt("finishPlace"));
        int score = p.getInt("roundScore");
        waitResults();
        skipResults();
        assertEquals(score + 1500, p.getInt("money"));
        assertTrue(p.waitScreen(14, WAIT));
        p.press(53);
        assertTrue(p.waitScreen(3, WAIT));
        careerRace();
        nearLine(2, 1200000, 1100000, 1000000);
        assertTrue(p.waitFor(() -> p.getInt("finishPlace") != -1, WAIT));
        assertEquals(3, p.getInt("finishPlace"));
        assertTrue(p.waitScreen(2, WAIT));
        assertTrue(p.waitScreen(14, WAIT));
        assertEquals(score + 1500, p.getInt("money"));
    }

    /** Rule: a challenge loss takes the stake, recounts unlocks; 50 000 keeps car 6 and the challenge. */
    @Test
    public void challengeLossTakesStakeAndRecountsUnlocks() {
        menu();
        p.set("money", 75000);
        p.set("challengeLocked", false);
        p.set("unlockedCount", 7);
        p.set("unlockedStages", 7);
        p.keys(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        p.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
        waitRacing();
        assertEquals(25000, p.getInt("bonusPrize"));
        nearLine(2, 1000000);
        assertTrue(p.waitFor(() -> p.getInt("finishPlace") != -1, WAIT));
        assertEquals(1, p.getInt("finishPlace"));
        drawn(() -> p.getInt("screen") == 20);
        p.press(Phone.SELECT);
        assertTrue(p.waitScreen(3, WAIT));
        assertEquals(50000, p.getInt("money"));
        assertEquals(6, p.getInt("unlockedCount"));
        assertEquals(6, p.getInt("unlockedStages"));
        assertFalse((Boolean) p.get("challengeLocked"));
        assertTrue(showing(1));
    }
}
