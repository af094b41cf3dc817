package game.racing.carrace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void registerBackgroundMusic() {
        // Robolectric's MediaPlayer.create answers null for a sound it was not told of.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://game.racing.carrace/" + R.raw.sound_bg),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @Test
    public void firstLaunchCollectsWelcomeRewardAndOpensHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_collectReward).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(50, new SettingsPreferences(app).getStars());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals("50", ((TextView) home.findViewById(R.id.tv_stars)).getText().toString());
    }
}
