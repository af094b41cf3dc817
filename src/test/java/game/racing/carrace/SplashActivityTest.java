/*
 * Covers the launcher screen: its version and icon, the reward dialog that appears after 3000 ms,
 * and how the stored last-use date chooses between a welcome, a daily bonus and no dialog. Each
 * path ends with the splash starting Home, which the tests check through the intent it sends.
 */
package game.racing.carrace;

import static game.racing.carrace.GameHost.follow;
import static game.racing.carrace.GameHost.idle;
import static game.racing.carrace.GameHost.imageOf;
import static game.racing.carrace.GameHost.launch;
import static game.racing.carrace.GameHost.launchHome;
import static game.racing.carrace.GameHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SettingsPreferences sp = new SettingsPreferences(app);

    @Before
    public void setUp() {
        GameHost.registerMusic();
    }

    @Test
    public void firstLaunchCollectsWelcomeRewardAndOpensHome() throws Exception {
        Activity splash = launch();
        assertEquals("Version 1.0", text(splash, R.id.textView_version));
        assertEquals(R.drawable.car7_h, imageOf(splash, R.id.splashIcon));
        // Nothing shows before the delay has run on the host clock.
        assertNull(ShadowDialog.getLatestDialog());

        idle(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Welcome!", text(dialog, R.id.textView_rewardHeading));
        // The welcome also stores every car's price; car1, at 0, is owned from the start.
        int[] prices = {0, 500, 1000, 1500, 600, 900, 1200, 1500};
        for (int car = 1; car <= 8; car++)
            assertEquals(prices[car - 1], sp.getCarPrice("car" + car));
        assertEquals("car1", sp.getSelectedCarName());

        dialog.findViewById(R.id.btn_collectReward).performClick();
        // Runs the work the click posted, so the splash finishes.
        idle(0);

        assertEquals(50, sp.getStars());
        assertTrue(splash.isFinishing());
        HomeActivity home = follow(splash, HomeActivity.class).get();
        assertEquals("50", text(home, R.id.tv_stars));
    }

    @Test
    public void laterDayGivesDailyBonusAndResetsAdCounters() throws Exception {
        // An older last-use date counts as a later day.
        sp.setAppLastUseDate("1-0-2000");
        sp.setStars(50);
        sp.setAdsCount(2);
        sp.setVideoAdsCount(1);

        Activity splash = launch();
        idle(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Daily Bonus!", text(dialog, R.id.textView_rewardHeading));
        // The ad counters are already reset when the dialog shows, before anything is collected.
        assertEquals(0, sp.getAdsCount());
        assertEquals(0, sp.getVideoAdsCount());

        dialog.findViewById(R.id.btn_collectReward).performClick();
        idle(0);
        // The daily bonus adds 50 to the stored 50.
        assertEquals(100, sp.getStars());
        follow(splash, HomeActivity.class);
    }

    @Test
    public void rewardDialogClosedWithBackStillOpensHome() throws Exception {
        Activity splash = launch();
        idle(3000);
        // Closing the dialog with back still grants the 50 stars.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle(0);
        assertEquals(50, sp.getStars());
        follow(splash, HomeActivity.class);
    }

    @Test
    public void splashRecreatedWithinTheDelayShowsTheWelcomeOnce() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(1000);
        // Recreated 1000 ms into the delay. After 3000 ms more, exactly one welcome has shown and
        // nothing has started Home, because the reward was not collected.
        splash.recreate();
        idle(3000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Welcome!", text(ShadowDialog.getLatestDialog(), R.id.textView_rewardHeading));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void sameDayOpensHomeWithNoDialog() throws Exception {
        // The first run stores its launch date, and the reset clears the dialog record so the
        // check below sees only the second launch.
        launchHome();
        ShadowDialog.reset();

        Activity splash = launch();
        idle(3000);
        assertNull(ShadowDialog.getLatestDialog());
        follow(splash, HomeActivity.class);
        // No reward is given on the same day, so the stars stay at 50.
        assertEquals(50, sp.getStars());
    }
}
