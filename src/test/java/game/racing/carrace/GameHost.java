package game.racing.carrace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the tests share: the host's part of playing sounds, the clock, and following the game's intents. */
final class GameHost {

    private GameHost() {
    }

    /** Robolectric's MediaPlayer.create answers null for a sound it was not told of. */
    static void registerMusic() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://game.racing.carrace/" + R.raw.sound_bg),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The background player that SettingsPreferences shares between its instances. */
    static MediaPlayer music() throws ReflectiveOperationException {
        Field mp = SettingsPreferences.class.getDeclaredField("mp");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(null);
    }

    /** Asserts that the activity started the given screen, and starts it as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
