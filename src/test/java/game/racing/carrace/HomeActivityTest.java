/*
 * Drives the Home screen after a real launch through splash and the welcome reward, so every test
 * starts with 50 stars, car1 selected and the shared background player running. Tests reach that
 * player through GameHost.music, read what Home stored through a separate SettingsPreferences, and
 * press buttons by their visible labels.
 */
package game.racing.carrace;

import static game.racing.carrace.GameHost.assertShared;
import static game.racing.carrace.GameHost.backgroundOf;
import static game.racing.carrace.GameHost.idle;
import static game.racing.carrace.GameHost.imageOf;
import static game.racing.carrace.GameHost.launchHome;
import static game.racing.carrace.GameHost.music;
import static game.racing.carrace.GameHost.started;
import static game.racing.carrace.GameHost.tap;
import static game.racing.carrace.GameHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A second reader of the stored settings, so the assertions check what Home wrote rather than
     * what Home holds in its views.
     */
    private final SettingsPreferences sp = new SettingsPreferences(app);
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Registered before launchHome, because Home sets up its player during that launch.
        GameHost.registerMusic();
        home = launchHome().get();
    }

    @Test
    public void showsStarsSelectedCarAndPlaysMusic() throws Exception {
        assertEquals("50", text(home, R.id.tv_stars));
        // car7_h is car1's image, as SettingsPreferencesTest pins.
        assertEquals(R.drawable.car7_h, imageOf(home, R.id.btn_car));
        assertTrue(music().isPlaying());
        assertEquals(R.drawable.sound_on, backgroundOf(home.findViewById(R.id.btn_sound)));
    }

    @Test
    public void homeCreatedAgainReleasesTheEarlierMusic() throws Exception {
        // Kept so the test can show that building a second Home moves this earlier player to END,
        // while the static field then holds a new player that is playing.
        MediaPlayer first = music();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(music().isPlaying());
    }

    @Test
    public void soundButtonFlipsTheStoredSettingThePlayerAndTheIcon() throws Exception {
        home.findViewById(R.id.btn_sound).performClick();
        assertFalse(sp.isMusicEnabled());
        assertFalse(music().isPlaying());
        assertEquals(R.drawable.sound_off, backgroundOf(home.findViewById(R.id.btn_sound)));

        // A fresh Home reads the stored off setting, so its music stays silent and its icon starts
        // as sound_off.
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(music().isPlaying());
        assertEquals(R.drawable.sound_off, backgroundOf(next.findViewById(R.id.btn_sound)));

        next.findViewById(R.id.btn_sound).performClick();
        assertTrue(sp.isMusicEnabled());
        assertTrue(music().isPlaying());
        assertEquals(R.drawable.sound_on, backgroundOf(next.findViewById(R.id.btn_sound)));
    }

    @Test
    public void losingFocusPausesTheMusicAndRegainingItResumes() throws Exception {
        home.onWindowFocusChanged(false);
        assertFalse(music().isPlaying());
        home.onWindowFocusChanged(true);
        assertTrue(music().isPlaying());
    }

    @Test
    public void buttonsOpenTheirScreensAndASecondTapWithinASecondIsIgnored() {
        tap(home, "EASY");
        // started consumes the intent, so the null below means the NORMAL tap started nothing,
        // rather than EASY's intent being seen again.
        started(home, Way4Activity.class);
        tap(home, "NORMAL");
        assertNull(shadowOf(home).getNextStartedActivity());

        // Each later tap waits a full 1000 ms on the main looper's clock, to get past the window
        // in which a second tap is ignored.
        idle(1000);
        tap(home, "NORMAL");
        started(home, Way3Activity.class);
        idle(1000);
        tap(home, "HARD");
        started(home, Way2Activity.class);
        idle(1000);
        tap(home, "CHANGE CAR");
        started(home, SelectCarActivity.class);
    }

    @Test
    public void shareOffersTheStoreLink() {
        tap(home, "SHARE");
        assertShared(home);
    }

    @Test
    public void rateAndMoreAppsOpenTheStorePages() {
        tap(home, "RATE");
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=game.racing.carrace", rate.getDataString());

        tap(home, "MORE APPS");
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // Only the prefix is pinned; the developer id after it is left free.
        assertTrue(more.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
    }

    @Test
    public void backLeavesTheGameAndNoAdIsCounted() {
        // Back finishes Home directly, and the stored ad count stays at 0.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertEquals(0, sp.getAdsCount());
    }
}
