/*
 * Runs one set of race checks against each of the three race screens, launched through splash and
 * Home and started by Home's own button. The lane count, starting lane, jump interval, jump cap
 * and speed-up thresholds come from the parameter table. The race keeps its state in private
 * fields named alike on all three screens, and the tests read and write those fields by
 * reflection. Its loops tick on real time and post to the main looper, so each wait pairs a short
 * real sleep with idling the host clock. endRace pauses a race that is still running before the
 * next test starts.
 */
package game.racing.carrace;

import static game.racing.carrace.GameHost.assertShared;
import static game.racing.carrace.GameHost.backgroundOf;
import static game.racing.carrace.GameHost.follow;
import static game.racing.carrace.GameHost.idle;
import static game.racing.carrace.GameHost.launchHome;
import static game.racing.carrace.GameHost.music;
import static game.racing.carrace.GameHost.tap;
import static game.racing.carrace.GameHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The three race screens, each started from Home's button as a player starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RaceActivityTest {

    /**
     * The name pattern labels each run by its button, so a failure reads as HARD, NORMAL or EASY.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // For example, the HARD row is Way2Activity with 2 lanes and the hero on lane 1. It grants
        // one jump every 4 passed cars, keeps at most 8, and speeds up at 10, 20, 30 and 40 cars.
        return Arrays.asList(new Object[][]{
                // button, screen, lanes, starting lane, a jump every, jumps kept, speed-up counts
                {"HARD", Way2Activity.class, 2, 1, 4, 8, new int[]{10, 20, 30, 40}},
                {"NORMAL", Way3Activity.class, 3, 2, 6, 6, new int[]{40, 80, 120, 200}},
                {"EASY", Way4Activity.class, 4, 2, 10, 6, new int[]{40, 80, 120, 200}},
        });
    }

    private final String button;
    private final Class<? extends AppCompatActivity> screen;
    private final int lanes, startLane, jumpStep, jumpCap;
    private final int[] speedUps;
    /**
     * Reads the stored settings that the race writes, such as star totals and the music switch.
     */
    private final SettingsPreferences sp = new SettingsPreferences(RuntimeEnvironment.getApplication());
    private AppCompatActivity race;

    public RaceActivityTest(String button, Class<? extends AppCompatActivity> screen, int lanes, int startLane,
                            int jumpStep, int jumpCap, int[] speedUps) {
        this.button = button;
        this.screen = screen;
        this.lanes = lanes;
        this.startLane = startLane;
        this.jumpStep = jumpStep;
        this.jumpCap = jumpCap;
        this.speedUps = speedUps;
    }

    @Before
    public void startRace() throws Exception {
        GameHost.registerMusic();
        // Frames, and so the jump's animation, move the clock only as far as a test idles.
        ShadowChoreographer.setPaused(true);
        // The full launch matters: the reward sets 50 stars and selects car1, which the star
        // totals and hero checks below assume.
        Activity home = launchHome().get();
        tap(home, button);
        race = follow(home, screen).get();
        // Lets the new race lay out and begin ticking before a test looks at it.
        idle(300);
    }

    @After
    public void endRace() throws Exception {
        // Only a race that is still running is paused; a race that has crashed or is already
        // paused is left alone.
        if ((boolean) get("incomplete"))
            call("setGamePaused");
        // the loops end on their next tick once the race has stopped
        Thread.sleep(10);
        // Processes whatever the loops posted on their last tick.
        idle(10);
    }

    // The race's own fields, which the three screens name alike.
    private Object get(String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the screen class itself, so each field must be declared
        // on Way2, Way3 and Way4 and not on a shared parent.
        Field field = race.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(race);
    }

    private int number(String name) throws ReflectiveOperationException {
        return (int) get(name);
    }

    private void set(String name, Object value) throws ReflectiveOperationException {
        Field field = race.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(race, value);
    }

    private void call(String method) throws ReflectiveOperationException {
        // getMethod finds only public methods, including inherited ones.
        race.getClass().getMethod(method).invoke(race);
    }

    private ImageView hero() throws ReflectiveOperationException {
        return (ImageView) get("hero");
    }

    private ImageView[] villains() throws ReflectiveOperationException {
        return (ImageView[]) get("villain");
    }

    private int laneX(int lane) throws ReflectiveOperationException {
        // Lanes count from 1 while xs is indexed from 0, so lane 2 reads xs[1].
        return ((int[]) get("xs"))[lane - 1];
    }

    /** Lets the race's loops tick, moving the clock in 5 ms steps and processing what they post, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, about 2 seconds on the host clock, before the final assert fails the
        // test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(2);
            idle(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private interface Check {
        boolean holds() throws ReflectiveOperationException;
    }

    private static BooleanSupplier when(Check check) {
        return () -> {
            try {
                return check.holds();
            } catch (ReflectiveOperationException e) {
                // Turns a missing or renamed field into a test failure; the lambda cannot throw it
                // as a checked exception, because BooleanSupplier declares none.
                throw new AssertionError(e);
            }
        };
    }

    /** Moves every villain and the star far up the road, out of the way. */
    private void clearRoad() throws ReflectiveOperationException {
        for (ImageView villain : villains())
            villain.setY(-5000);
        ((View) get("star")).setY(-5000);
    }

    private void touch(float... path) {
        View parent = race.findViewById(R.id.parentView);
        long now = SystemClock.uptimeMillis();
        // Coordinates come in x,y pairs: the first pair is DOWN, the last is UP, and any pairs
        // between are MOVE. With a single pair, last is 0 and only a DOWN is sent, which the jump
        // test uses as its tap.
        int last = path.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share one down time and event time, so the gesture takes no time at all.
            parent.dispatchTouchEvent(MotionEvent.obtain(now, now, action, path[2 * i], path[2 * i + 1], 0));
        }
    }

    private void swipe(float dx) {
        // Three points give a purely sideways swipe: DOWN at x 160, then MOVE and UP both at 160 +
        // dx, all at the same height.
        touch(160, 300, 160 + dx, 300, 160 + dx, 300);
    }

    private void turnTo(float dx, int lane) throws Exception {
        swipe(dx);
        // Waits until both the lane index and the hero's x have settled, because the move must
        // finish exactly on the lane's x.
        await(when(() -> number("atRoad") == lane && hero().getX() == laneX(lane)));
    }

    /** Drives the villain onto the hero and waits for the crash. */
    private void hit() throws Exception {
        ImageView villain = villains()[0];
        // Places the villain on the hero's x and 30 px above it so the loops bring the two
        // together; the wait ends when incomplete turns false.
        villain.setX(hero().getX());
        villain.setY(hero().getY() - 30);
        await(when(() -> !(boolean) get("incomplete")));
    }

    /** Crashes and waits for the result dialog. */
    private Dialog crash() throws Exception {
        hit();
        // The result dialog appears only after a delay, and 500 ms of host time is enough for it
        // in these tests.
        idle(500);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void selectedHeroStartsOnItsLaneAndTheRoadScrolls() throws Exception {
        // The launch selects car1, so its hero view car_hero1 is the one in use.
        assertSame(race.findViewById(R.id.car_hero1), hero());
        assertEquals(View.VISIBLE, hero().getVisibility());
        assertEquals(laneX(startLane), (int) hero().getX());
        assertEquals(villains()[0].getWidth(), hero().getWidth());

        float villainY = villains()[0].getY(), starY = ((View) get("star")).getY();
        float bushY = ((View[]) get("bushes1"))[0].getY(), lineY = ((View) get("centerLine")).getY();
        // Each moving part only has to leave its starting place: the villain and the star move
        // down, while the bushes and the centre line just change position.
        await(when(() -> villains()[0].getY() > villainY && ((View) get("star")).getY() > starY
                && ((View[]) get("bushes1"))[0].getY() != bushY && ((View) get("centerLine")).getY() != lineY));
        // the loops tick on real time: a race does not end in its first second
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle(5);
        }
        assertTrue((boolean) get("incomplete"));
    }

    @Test
    public void swipesTurnOneLaneAtATimeAndStopAtTheOuterLanes() throws Exception {
        clearRoad();
        // From the start lane, a -150 px swipe raises atRoad by one until the last lane, and the
        // extra swipe checks that it stays there. For example, on Way3 the hero goes from lane 2
        // to 3, then stays on 3.
        for (int lane = startLane + 1; lane <= lanes; lane++)
            turnTo(-150, lane);
        turnTo(-150, lanes);
        // A +150 px swipe lowers the lane by one down to lane 1, and one more swipe leaves it at
        // 1.
        for (int lane = lanes - 1; lane >= 1; lane--)
            turnTo(150, lane);
        turnTo(150, 1);
    }

    @Test
    public void tapsAndUpwardSwipesSpendAStoredJumpThatProtectsFromACrash() throws Exception {
        clearRoad();
        // With no stored jump, a tap does not jump.
        touch(160, 300, 160, 300);
        assertFalse((boolean) get("isJumped"));
        assertEquals("0", text(race, R.id.tv_jump_count));

        // the loops tick on real time, the jump lasts on the host's clock: a long jump holds while they tick
        set("jumpTime", 60_000);
        set("jumpCount", 1);
        // Spends the one stored jump: isJumped turns on and the count shows 0 again.
        touch(160, 300, 160, 300);
        assertTrue((boolean) get("isJumped"));
        assertEquals("0", text(race, R.id.tv_jump_count));
        ImageView villain = villains()[0];
        villain.setX(hero().getX());
        // A villain 60 px ahead on the hero's lane. Once it has moved, the race must still be
        // running, because the jump covers the hero.
        villain.setY(hero().getY() - 60);
        await(when(() -> villain.getY() != hero().getY() - 60));
        assertTrue((boolean) get("incomplete"));
        assertTrue((boolean) get("isJumped"));
        clearRoad();

        // Idling the full jumpTime ends the jump on the host clock.
        idle(number("jumpTime"));
        assertFalse((boolean) get("isJumped"));
        set("jumpCount", 1);
        // An upward swipe from y 300 to 150 also spends the jump.
        touch(160, 300, 160, 150, 160, 150);
        assertEquals("0", text(race, R.id.tv_jump_count));
        idle(number("jumpTime"));
        set("jumpCount", 1);
        // A 50 px sideways move is expected to spend the jump as well, not to change lane.
        touch(160, 300, 210, 300, 210, 300);
        assertEquals("0", text(race, R.id.tv_jump_count));
    }

    /** Sets the count just below the given one and lets the first villain pass the bottom. */
    private void passTo(int count) throws Exception {
        set("vehicleCount", count - 1);
        // Places the villain 3 px above the bottom, so the next tick takes it past the edge and
        // raises vehicleCount to count.
        villains()[0].setY(number("screenHeight") - 3);
        await(when(() -> number("vehicleCount") == count));
    }

    @Test
    public void passingCarsCountGrantJumpsAndRaiseTheSpeed() throws Exception {
        clearRoad();
        // Reaching jumpStep passed cars grants one jump, which shows in both counters.
        passTo(jumpStep);
        assertEquals(1, number("jumpCount"));
        assertEquals("1", text(race, R.id.tv_jump_count));
        assertEquals(String.valueOf(jumpStep), text(race, R.id.tv_vehicle_count));

        set("jumpCount", jumpCap);
        // Already at the cap, a second grant at 2 × jumpStep keeps jumpCount at jumpCap.
        passTo(2 * jumpStep);
        assertEquals(jumpCap, number("jumpCount"));

        // Each threshold lowers speed by one and jumpTime by 200 ms. On Way2, 10 cars give speed 4
        // and 1200 ms, and 40 cars give speed 1 and 600 ms.
        int[] speeds = {4, 3, 2, 1}, jumpTimes = {1200, 1000, 800, 600};
        for (int i = 0; i < speedUps.length; i++) {
            passTo(speedUps[i]);
            assertEquals(speeds[i], number("speed"));
            assertEquals(jumpTimes[i], number("jumpTime"));
        }
    }

    @Test
    public void meetingTheStarOnItsLaneCountsItAndMissingItCountsNothing() throws Exception {
        clearRoad();
        View star = (View) get("star");
        star.setX(hero().getX());
        // Placed 40 px ahead on the hero's lane; after the catch the star is moved back above the
        // top.
        star.setY(hero().getY() - 40);
        await(when(() -> number("stars") == 1));
        assertEquals("1", text(race, R.id.tv_starts));
        assertTrue(star.getY() < 0);

        // A lane other than the hero's: lane 2 when the hero starts on lane 1, otherwise lane 1.
        star.setX(laneX(startLane == 1 ? 2 : 1));
        // Placed 2 px above the bottom, so the star passes the edge and returns above the top
        // without being caught.
        star.setY(number("screenHeight") - 2);
        await(when(() -> star.getY() < 0));
        assertEquals(1, number("stars"));
        assertEquals(-5, number("vehicleCount"));
    }

    @Test
    public void crashShowsTheResultOnceAndRestartStartsAFreshRace() throws Exception {
        // The stored total of 100 plus the race's 35 stars gives 135 after the crash.
        sp.setStars(100);
        set("stars", 35);
        set("vehicleCount", 12);
        Dialog result = crash();
        // 117 is both the score and the best here, so the score turns green and the new-best label
        // shows.
        assertEquals("117", text(result, R.id.textView_score));
        assertEquals("117", text(result, R.id.textView_best));
        assertEquals(Color.GREEN, ((TextView) result.findViewById(R.id.textView_score)).getCurrentTextColor());
        assertEquals(View.VISIBLE, result.findViewById(R.id.new_best_label).getVisibility());
        assertEquals("35", text(result, R.id.tv_starts));
        assertEquals(135, sp.getStars());
        // A further second on the host clock brings no second result dialog.
        idle(1000);
        assertSame(result, ShadowDialog.getLatestDialog());

        result.findViewById(R.id.btn_restart).performClick();
        assertTrue(race.isFinishing());
        // Restart finishes this race and starts the same screen afresh, with stars back at 0.
        race = follow(race, screen).get();
        idle(300);
        assertEquals(0, number("stars"));
        assertTrue((boolean) get("incomplete"));
        set("stars", 7);
        set("vehicleCount", 3);
        result = crash();
        // A lower score of 17 leaves the best at 117, so the score is not green and the new-best
        // label is gone. The stars add up to 135 + 7 = 142.
        assertEquals("17", text(result, R.id.textView_score));
        assertEquals("117", text(result, R.id.textView_best));
        assertNotEquals(Color.GREEN, ((TextView) result.findViewById(R.id.textView_score)).getCurrentTextColor());
        assertEquals(View.GONE, result.findViewById(R.id.new_best_label).getVisibility());
        assertEquals(142, sp.getStars());
    }

    @Test
    public void resultShares() throws Exception {
        Dialog result = crash();
        result.findViewById(R.id.btn_share).performClick();
        // Share starts the chooser from the race and closes the result dialog.
        assertShared(race);
        assertFalse(result.isShowing());
    }

    @Test
    public void backBetweenTheCrashAndTheResultWaitsForTheResult() throws Exception {
        set("stars", 3);
        // hit waits only for the crash and not for the dialog, so the back press arrives in the
        // gap between them.
        hit();
        race.onBackPressed();
        // Back does not leave yet. After 500 ms the result shows, and 50 + 3 = 53 stars are
        // stored.
        assertFalse(race.isFinishing());
        idle(500);
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals(53, sp.getStars());

        // Closing the result with back, then pressing back on the race, leaves the screen.
        result.onBackPressed();
        race.onBackPressed();
        assertTrue(race.isFinishing());
    }

    @Test
    public void resultGoesHome() throws Exception {
        crash().findViewById(R.id.btn_home).performClick();
        assertTrue(race.isFinishing());
    }

    @Test
    public void pauseStopsTheRaceAndResumeGoesOn() throws Exception {
        // PAUSE stops the race and shows the pause dialog.
        tap(race, "PAUSE");
        assertFalse((boolean) get("incomplete"));
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause.isShowing());
        pause.findViewById(R.id.btn_resume).performClick();
        assertTrue((boolean) get("incomplete"));
        // Resuming is proven by a villain moving again.
        float y = villains()[0].getY();
        await(when(() -> villains()[0].getY() != y));
        assertFalse(race.isFinishing());

        // Back during a race pauses it rather than leaving. Back on the pause dialog then finishes
        // the race after 100 ms.
        race.onBackPressed();
        assertFalse((boolean) get("incomplete"));
        ShadowDialog.getLatestDialog().onBackPressed();
        idle(100);
        assertTrue(race.isFinishing());
    }

    @Test
    public void losingFocusPausesAndTheDialogsHomeLeaves() throws Exception {
        // Losing focus pauses the race, and the pause dialog's home button finishes it.
        race.onWindowFocusChanged(false);
        assertFalse((boolean) get("incomplete"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_home).performClick();
        assertTrue(race.isFinishing());
    }

    @Test
    public void soundButtonFlipsTheMusic() throws Exception {
        // The race's sound button drives the same shared player and stored switch as Home's
        // button.
        View sound = race.findViewById(R.id.btn_sound);
        sound.performClick();
        assertFalse(sp.isMusicEnabled());
        assertFalse(music().isPlaying());
        assertEquals(R.drawable.sound_off, backgroundOf(sound));
        sound.performClick();
        assertTrue(sp.isMusicEnabled());
        assertTrue(music().isPlaying());
        assertEquals(R.drawable.sound_on, backgroundOf(sound));
    }
}
