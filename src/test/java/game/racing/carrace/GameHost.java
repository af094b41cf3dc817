package game.racing.carrace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Predicate;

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

    /** Asserts that the activity started the given screen, and answers the intent it used. */
    static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Asserts that the activity started the given screen, and starts it as Android would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup();
    }

    /** Starts the game as Android does, from the manifest's launcher intent. */
    static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Launches the game and walks it to the Home screen, collecting the welcome reward. */
    static ActivityController<HomeActivity> launchHome() throws ClassNotFoundException {
        Activity splash = launch();
        idle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_collectReward).performClick();
        idle(0);
        return follow(splash, HomeActivity.class);
    }

    static View find(View view, Predicate<View> matches) {
        if (matches.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), matches);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the view that shows this label, as a player does. */
    static void tap(Activity activity, String label) {
        find(activity.getWindow().getDecorView(), v -> v instanceof TextView && label.contentEquals(((TextView) v).getText())).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Asserts that the activity asked for a "Share Via" chooser of the game's share text. */
    static void assertShared(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(from.getString(R.string.share_subject) + "\n\nhttps://play.google.com/store/apps/details?id=game.racing.carrace",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
