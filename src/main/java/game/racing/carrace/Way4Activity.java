/*
 * Runs a four-lane endless car game: the player's car dodges villain cars falling down the screen,
 * picks up a star and can jump over cars from a limited stock of jumps. After a short delay for
 * layout, two AsyncTasks, VillainCarMove and BackgroundMove, loop on pool threads while
 * `incomplete` is true, each sleeping `speed` ms and then publishing progress so the UI thread
 * moves cars, star, bushes and center lines by a few pixels; ChangeSide slides the hero between
 * lanes in the same way. The shared `incomplete` flag gates every loop and every input, so
 * clearing it on a crash or a pause ends the loops, and resuming has to start fresh tasks. A crash
 * shows a result dialog once, guarded by `isComplete`, which scores stars and passed cars and
 * saves them through SettingsPreferences.
 */
package game.racing.carrace;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;
import java.util.Random;

public class Way4Activity extends AppCompatActivity {
    /**
     * Height of the first center line, read after layout; a falling object whose Y exceeds it has
     * left the screen and gets recycled above the top.
     */
    int screenHeight;
    /**
     * Y that a center line jumps back to after scrolling below 0; the delayed setup in onCreate
     * overwrites it with minus one seventh of screenHeight, so a screenHeight of 1400 gives -200.
     */
    int lineDiff;
    SettingsPreferences sp;

    float firstX, firstY;
    ImageView star;
    ImageView hero;
    /**
     * Seven cars that fall down the lanes; the X of the first four also defines the lane positions
     * in xs.
     */
    ImageView[] villain = new ImageView[7];
    /**
     * Roadside bushes in two groups of seven; each group is only checked for overlap against
     * itself when a bush is recycled.
     */
    ImageView[] bushes1 = new ImageView[7];
    ImageView[] bushes2 = new ImageView[7];
    TextView textViewStarCount, textViewJumpCount, textViewVehicleCount;
    LinearLayout centerLine, centerLine2, centerLine3;

    /**
     * speed is the sleep per tick in ms, so a lower value means faster scrolling; turnSpeed is the
     * pixels moved per lane-change step; jumpTime is how long a jump lasts in ms.
     */
    int speed, turnSpeed, jumpTime;
    /**
     * vehicleCount starts at -5, so the first five recycled cars only bring it up to 0.
     */
    int stars = 0, jumpCount = 0, vehicleCount = -5;
    boolean isJumped = false;
    /**
     * X of the four lanes, taken from villain[0..3] after layout; the hero's lane atRoad maps to
     * xs[atRoad - 1].
     */
    int[] xs = new int[4];
    /**
     * incomplete is true only while the game is running; isComplete becomes true once the result
     * dialog has been built.
     */
    boolean incomplete = true, isComplete = false;
    /**
     * Hero's lane, 1-based and kept within 1..4 by ChangeSide; the game starts in lane 2.
     */
    int atRoad = 2;
    /**
     * Set once a gesture has already caused a turn or jump, so later move events and the release
     * of that same gesture do nothing more.
     */
    boolean isTurning = false;

    private SoundPlayer soundPlayer;
    InterstitialAd interstitialAd;

    /**
     * Builds the screen and runs startup in this order: the ad, sound, hero view, counters, view
     * arrays and sound icon. The delayed task then reads laid-out positions and starts the game
     * loops, and the touch listener turns swipes and taps into turns and jumps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4way);
        sp = new SettingsPreferences(this);

        MobileAds.initialize(this);

        // The interstitial is only created while the saved ad-click count is below the limit, and
        // each click raises that count; showResultDialog checks the same limit before touching it.
        if (sp.getAdsCount() < getResources().getInteger(R.integer.ads_limit)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.test_interstitial_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    sp.setAdsCount(sp.getAdsCount() + 1);
                }
            });
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        soundPlayer = new SoundPlayer(this);

        speed = 5;
        turnSpeed = 8;
        jumpTime = 1200;

        // Every hero image exists in the layout, and only the one matching the saved car name is
        // made visible and used.
        hero = getSelectedHeroCar();
        hero.setVisibility(View.VISIBLE);
        star = findViewById(R.id.btn_star);

        lineDiff = findViewById(R.id.line).getHeight();

        textViewStarCount = findViewById(R.id.tv_starts);
        textViewStarCount.setText("0");

        textViewJumpCount = findViewById(R.id.tv_jump_count);
        textViewJumpCount.setText("0");

        textViewVehicleCount = findViewById(R.id.tv_vehicle_count);
        textViewVehicleCount.setText("0");

        villain[0] = findViewById(R.id.btn_car1);
        villain[1] = findViewById(R.id.btn_car2);
        villain[2] = findViewById(R.id.btn_car3);
        villain[3] = findViewById(R.id.btn_car4);
        villain[4] = findViewById(R.id.btn_car5);
        villain[5] = findViewById(R.id.btn_car6);
        villain[6] = findViewById(R.id.btn_car7);

        bushes1[0] = findViewById(R.id.bush1);
        bushes1[1] = findViewById(R.id.bush2);
        bushes1[2] = findViewById(R.id.bush3);
        bushes1[3] = findViewById(R.id.bush4);
        bushes1[4] = findViewById(R.id.bush5);
        bushes1[5] = findViewById(R.id.bush6);
        bushes1[6] = findViewById(R.id.bush7);

        bushes2[0] = findViewById(R.id.bush8);
        bushes2[1] = findViewById(R.id.bush9);
        bushes2[2] = findViewById(R.id.bush10);
        bushes2[3] = findViewById(R.id.bush11);
        bushes2[4] = findViewById(R.id.bush12);
        bushes2[5] = findViewById(R.id.bush13);
        bushes2[6] = findViewById(R.id.bush14);

        centerLine = findViewById(R.id.center_line);
        centerLine2 = findViewById(R.id.center_line2);
        centerLine3 = findViewById(R.id.center_line3);

        findViewById(R.id.btn_sound).setBackgroundResource(sp.isMusicEnabled() ? R.drawable.sound_on : R.drawable.sound_off);

        // Waiting 300 ms lets layout finish, so that getX and getHeight return real values; before
        // that, the lane positions and screen height would not be usable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < xs.length; i++) {
                    xs[i] = (int) villain[i].getX();
                }

                // The first star goes on any of the four lanes.
                star.setX(xs[new Random().nextInt(xs.length)]);

                // Both loops run on the thread pool executor, so they progress in parallel instead
                // of one waiting for the other on AsyncTask's default serial executor.
                new VillainCarMove(Way4Activity.this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new BackgroundMove(Way4Activity.this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // screenHeight and lineDiff are set right after the loops start; their first frame
                // only comes after one sleep of `speed` ms.
                screenHeight = centerLine.getHeight();
                lineDiff = -screenHeight / 7;
            }
        }, 300L);

        // A horizontal drag of more than 100 px turns, an upward drag of more than 100 px jumps,
        // and a release with no action yet counts as a tap and jumps. A downward drag only sets
        // isTurning, so its release does nothing. While the game is not running, every event goes
        // straight to performClick.
        findViewById(R.id.parentView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (incomplete) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            firstX = event.getX();
                            firstY = event.getY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            // If this gesture already turned or jumped, the release only resets
                            // the flag; otherwise the tap jumps, provided no jump is running.
                            if (isTurning) {
                                isTurning = false;
                            } else {
                                if (!isJumped) {
                                    jumpOverCar();
                                }
                            }
                            isTurning = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (!isTurning) {
                                float currentX = event.getX();
                                float currentY = event.getY();

                                // The horizontal test comes first, so a diagonal drag past 100 px
                                // on both axes turns; for example, dx -150 with dy -200 calls
                                // turnLeftClicked.
                                if (Math.abs(currentX - firstX) > 100) {
                                    isTurning = true;
                                    if (currentX < firstX) {
                                        turnLeftClicked();
                                    } else {
                                        turnRightClicked();
                                    }
                                } else if (Math.abs(firstY - currentY) > 100) {
                                    isTurning = true;
                                    if (currentY < firstY) {
                                        jumpOverCar();
                                    }
                                }
                                // Move events are consumed while the gesture has not acted yet, so
                                // later moves keep being measured against firstX and firstY.
                                return true;
                            }
                            break;
                    }
                }
                return v.performClick();
            }
        });
    }

    /**
     * Losing window focus, for example to another app or a dialog, pauses the game. If the game is
     * already paused, setGamePaused starts new move tasks instead, but their loops test incomplete
     * first and end at once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        sp.changeWindowFocus(hasFocus);
        if (!hasFocus) {
            setGamePaused();
        }
    }

    /**
     * Flips the saved music setting and updates the button icon to match.
     */
    public void soundButtonClicked(View view) {
        boolean isOn = !sp.isMusicEnabled();
        sp.setMusicEnabled(isOn);
        view.setBackgroundResource(isOn ? R.drawable.sound_on : R.drawable.sound_off);

        soundPlayer.playClickSound();
    }

    /**
     * Home only pauses; leaving the game goes through the pause dialog's buttons.
     */
    public void homeButtonClicked(View view) {
        soundPlayer.playClickSound();

        setGamePaused();
    }

    /**
     * When running, clears incomplete, which stops both loops after their current sleep, and then
     * shows the pause dialog; otherwise it starts new loop tasks, which only keep running if
     * incomplete is true again.
     */
    public void setGamePaused() {
        if (incomplete) {
            incomplete = false;
            showPauseDialog(this);
        } else {
            new VillainCarMove(this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new BackgroundMove(this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A jump needs at least one stocked jump and no jump already running. It uses one jump, pulses
     * the hero and snaps it to its current lane, which cuts short any slide in progress. isJumped
     * turns off crash and star checks for jumpTime ms. When called while the game is not running,
     * it closes the activity.
     */
    public void jumpOverCar() {
        if (incomplete) {
            if (!isJumped && jumpCount >= 1) {
                textViewJumpCount.setText(String.valueOf(--jumpCount));
                isJumped = true;
                soundPlayer.playJumpSound();

                YoYo.with(Techniques.Pulse).duration(jumpTime).playOn(hero);
                hero.setX(xs[atRoad - 1]);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isJumped = false;
                    }
                }, jumpTime);
            }
        } else {
            finish();
        }
    }

    /**
     * Starts a lane change with side 1, which lowers the hero's X step by step; the steps are
     * turnSpeed pixels.
     */
    public void turnLeftClicked() {
        if (incomplete) {
            new ChangeSide(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, turnSpeed);
        } else {
            finish();
        }
    }

    /**
     * Starts a lane change with side 0, which raises the hero's X by turnSpeed pixels per step.
     */
    public void turnRightClicked() {
        if (incomplete) {
            new ChangeSide(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, turnSpeed);
        } else {
            finish();
        }
    }

    /**
     * Game loop for the villain cars and the star: the background thread only paces the ticks, and
     * all view changes happen in onProgressUpdate on the UI thread.
     */
    private static class VillainCarMove extends AsyncTask<Integer, Integer, String> {
        private WeakReference<Way4Activity> activityWeakReference;

        VillainCarMove(Way4Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... integers) {
            Way4Activity activity = activityWeakReference.get();
            // The activity is held through a weak reference, and the task stops early if the
            // activity is gone or finishing.
            if (activity == null || activity.isFinishing()) {
                return "Activity Finished";
            }

            // Each pass sleeps `speed` ms and then asks for one frame; at speed 5 that is at most
            // about 200 frames a second, or roughly 1400 px/s for cars moving 7 px a frame.
            while (!activity.isDestroyed() && activity.incomplete) {
                try {
                    Thread.sleep(activity.speed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress();
            }
            return "";
        }

        /**
         * One frame: cars move 7 px and the star 4 px, then the star is checked for pickup and
         * recycling, then each car for a crash and recycling. incomplete is checked again before
         * each car because a crash with an earlier car clears it.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            Way4Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            for (ImageView carView : activity.villain) {
                carView.setY(carView.getY() + 7);
            }
            activity.star.setY(activity.star.getY() + 4);

            if (activity.incomplete) {
                activity.checkStar(activity, activity.hero, activity.star);
                restartLap(activity, activity.star, false);
            }

            for (ImageView carView : activity.villain) {
                if (activity.incomplete) {
                    checkCrush(activity, activity.hero, carView);
                    restartLap(activity, carView, false);
                }
            }
        }

        /**
         * Box overlap between hero and car that leaves out the hero's bottom tenth and is skipped
         * during a jump; a hero 200 px tall with top at 1000 counts its bottom as 1180. A hit
         * clears incomplete, which ends the loops, and the result dialog appears after 500 ms.
         */
        private void checkCrush(Way4Activity activity, View hero, View villain) {
            if (hero.getY() + hero.getHeight() - hero.getHeight() / 10 >= villain.getY() && hero.getY() <= villain.getY() + villain.getHeight() && hero.getX() + hero.getWidth() >= villain.getX() && hero.getX() <= villain.getX() + villain.getWidth() && !activity.isJumped) {
                activity.incomplete = false;

                activity.soundPlayer.playCarHitSound();

                // Display result dialog
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.showResultDialog(activity);
                    }
                }, 500);
            }
        }

        /**
         * When a view passes screenHeight it is moved back above the top. A car that really passed
         * (not the star, not a retry) adds to vehicleCount. Each multiple of 10 grants a jump
         * while fewer than 6 are stocked, so the fifth pass, which reaches 0, already gives the
         * first jump. Counts 40, 80, 120 and 200 lower the sleep and shorten jumps.
         */
        private void restartLap(Way4Activity activity, View view, boolean retry) {
            if (view.getY() > activity.screenHeight || retry) {
                if (!retry && view != activity.star) {
                    activity.textViewVehicleCount.setText(String.valueOf(++activity.vehicleCount));
                    if (activity.vehicleCount % 10 == 0 && activity.jumpCount < 6) {
                        activity.textViewJumpCount.setText(String.valueOf(++activity.jumpCount));
                    }

                    switch (activity.vehicleCount) {
                        case 40:
                            activity.speed = 4;
                            break;
                        case 80:
                            activity.speed = 3;
                            activity.jumpTime = 1000;
                            break;
                        case 120:
                            activity.speed = 2;
                            activity.jumpTime = 800;
                            break;
                        case 200:
                            activity.speed = 1;
                            activity.jumpTime = 600;
                            break;
                    }
                }

                // New Y lies between -1000 and -9998: nextInt(6000) gives 0..5999, nextInt(3000)
                // gives 0..2999, plus 1000, all negated; the lane is random.
                view.setY(-(new Random().nextInt(6000) + new Random().nextInt(3000) + 1000));
                view.setX(activity.xs[new Random().nextInt(activity.xs.length)]);

                // If the new spot overlaps another car in the same lane, the view is placed again
                // with retry set, which skips the screen test and the counting. The star goes
                // through this check too, so it is not dropped onto a car.
                for (ImageView carView : activity.villain) {
                    if (isThereObject(view, carView)) {
                        restartLap(activity, view, true);
                    }
                }
            }
        }

        /**
         * A view never collides with itself, since ids match. Otherwise the test is vertical
         * overlap plus an exactly equal X, which works as a same-lane test because every car's X
         * comes from xs.
         */
        private boolean isThereObject(View newView, View view) {
            if (view.getId() == newView.getId()) {
                return false;
            }

            return newView.getY() + newView.getHeight() >= view.getY() && newView.getY() <= view.getY() + view.getHeight() && view.getX() == newView.getX();
        }
    }

    /**
     * Scenery loop with the same pacing as the car loop: bushes and the three center lines scroll
     * 4 px per frame.
     */
    private static class BackgroundMove extends AsyncTask<Integer, Integer, String> {
        private WeakReference<Way4Activity> activityWeakReference;

        BackgroundMove(Way4Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Integer... integers) {
            Way4Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return "";
            }

            while (!activity.isDestroyed() && activity.incomplete) {
                try {
                    Thread.sleep(activity.speed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress();
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            Way4Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            for (ImageView view : activity.bushes1) {
                view.setY(view.getY() + 4);
            }
            for (ImageView view : activity.bushes2) {
                view.setY(view.getY() + 4);
            }
            activity.centerLine.setY(activity.centerLine.getY() + 4);
            activity.centerLine2.setY(activity.centerLine2.getY() + 4);
            activity.centerLine3.setY(activity.centerLine3.getY() + 4);

            // A center line that scrolls below Y 0 jumps back to lineDiff. With lineDiff -200, a
            // line moves -4, 0, 4 and is then reset to -200, so the dash pattern repeats every 200
            // px.
            if (activity.centerLine.getY() > 0) {
                activity.centerLine.setY(activity.lineDiff);
            }
            if (activity.centerLine2.getY() > 0) {
                activity.centerLine2.setY(activity.lineDiff);
            }
            if (activity.centerLine3.getY() > 0) {
                activity.centerLine3.setY(activity.lineDiff);
            }

            // The flag passed here only chooses which bush group the recycled bush is checked
            // against: true for bushes1, false for bushes2.
            for (ImageView view : activity.bushes1) {
                restartLap(activity, view, true);
            }

            for (ImageView view : activity.bushes2) {
                restartLap(activity, view, false);
            }
        }

        /**
         * Once past the bottom, a bush gets a new Y between -500 and -3499. For each overlapping
         * bush in the chosen group it is pushed up by that bush's height plus 100 px, in a single
         * pass over the group.
         */
        private void restartLap(Way4Activity activity, View view, boolean oddRow) {
            if (view.getY() > activity.screenHeight) {
                view.setY(-(new Random().nextInt(3000) + 500));

                for (ImageView bush : (oddRow ? activity.bushes1 : activity.bushes2)) {
                    if (isThereObject(view, bush)) {
                        view.setY(view.getY() - bush.getHeight() - 100);
                    }
                }
            }
        }

        /**
         * Full box overlap on both axes, since bushes are not aligned to lanes; a view never
         * collides with itself.
         */
        private boolean isThereObject(View newView, View view) {
            if (view.getId() == newView.getId()) {
                return false;
            }

            return newView.getY() + newView.getHeight() >= view.getY() && newView.getY() <= view.getY() + view.getHeight() && newView.getX() + newView.getWidth() >= view.getX() && newView.getX() <= view.getX() + view.getWidth();
        }
    }

    /**
     * Slides the hero toward the next lane. The first parameter is the side (1 lowers X, 0 raises
     * it) and the second is the step size in pixels.
     */
    private static class ChangeSide extends AsyncTask<Integer, Integer, String> {
        private WeakReference<Way4Activity> activityWeakReference;

        ChangeSide(Way4Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Integer... integers) {
            Way4Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return "Activity Finished";
            }

            // With atRoad 2 and side 1, the loop runs while hero X >= xs[2] + 15; once X drops
            // below that, onPostExecute sets atRoad to 3 and snaps X to xs[2]. With atRoad 4 and
            // side 1, or atRoad 1 and side 0, no clause matches, so the hero just snaps back to
            // its lane.
            int carSide = integers[0];
            int speed = integers[1];

            while ((activity.incomplete) &&
                    (((activity.hero.getX() >= activity.xs[1] + 15) && (carSide == 1) && (activity.atRoad == 1)) ||
                            ((activity.hero.getX() >= activity.xs[2] + 15) && (carSide == 1) && (activity.atRoad == 2)) ||
                            ((activity.hero.getX() >= activity.xs[3] + 15) && (carSide == 1) && (activity.atRoad == 3)) ||
                            ((activity.hero.getX() <= activity.xs[2] - 15) && (carSide == 0) && (activity.atRoad == 4)) ||
                            ((activity.hero.getX() <= activity.xs[1] - 15) && (carSide == 0) && (activity.atRoad == 3)) ||
                            ((activity.hero.getX() <= activity.xs[0] - 15) && (carSide == 0) && (activity.atRoad == 2))) && !activity.isDestroyed()) {
                // A 1 ms pause per step; at turnSpeed 8, a gap of 200 px between lanes takes about
                // 25 steps.
                SystemClock.sleep(1);
                publishProgress(carSide, speed);
            }
            return String.valueOf(carSide);
        }

        /**
         * Each step moves the hero by the step size and checks the star and every car, because a
         * lane change can run into a car that is not moving.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            Way4Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            int carSide = values[0];
            int speed = values[1];

            if (carSide == 1) {
                activity.hero.setX(activity.hero.getX() - speed);
            } else {
                activity.hero.setX(activity.hero.getX() + speed);
            }

            activity.checkStar(activity, activity.hero, activity.star);

            for (ImageView carView : activity.villain) {
                if (activity.incomplete) {
                    checkCrush(activity, activity.hero, carView);
                }
            }
        }

        /**
         * The returned side decides the lane update: side 1 raises atRoad and side 0 lowers it,
         * within 1..4. The hero then snaps exactly onto its lane's X, which the star check's exact
         * X comparison depends on.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Way4Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Move car left
            if (Integer.parseInt(s) == 1) {
                if (activity.atRoad < activity.xs.length) {
                    activity.atRoad++;
                }
            } else {
                if (activity.atRoad > 1) {
                    activity.atRoad--;
                }
            }
            // Correcting the position of car
            if (activity.incomplete) {
                activity.hero.setX(activity.xs[activity.atRoad - 1]);
            }
        }

        /**
         * Same crash rule as in VillainCarMove, except that the car's bottom tenth is also left
         * out.
         */
        private void checkCrush(Way4Activity activity, View hero, View villain) {
            if (hero.getY() + hero.getHeight() - hero.getHeight() / 10 >= villain.getY() && hero.getY() <= villain.getY() + villain.getHeight() - villain.getHeight() / 10 && hero.getX() + hero.getWidth() >= villain.getX() && hero.getX() <= villain.getX() + villain.getWidth() && !activity.isJumped) {
                activity.incomplete = false;

                activity.soundPlayer.playCarHitSound();

                // Display result dialog
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.showResultDialog(activity);
                    }
                }, 500);
            }
        }
    }

    /**
     * A pickup needs vertical overlap, the hero at exactly the star's X, and no jump in progress.
     * The star then moves to between -300 and -1299 and onto the current X of villain[0] or
     * villain[1], chosen at random.
     */
    private void checkStar(Way4Activity activity, View hero, View star) {
        if (hero.getY() + hero.getHeight() >= star.getY() && hero.getY() <= star.getY() + star.getHeight() && star.getX() == hero.getX() && !activity.isJumped) {
            activity.textViewStarCount.setText(String.valueOf(++activity.stars));

            activity.soundPlayer.playStarPickedSound();

            activity.star.setY(-(new Random().nextInt(1000) + 300));
            activity.star.setX(new Random().nextInt(2) == 1 ? activity.villain[0].getX() : activity.villain[1].getX());
        }
    }

    /**
     * Sends the message, followed by a link built from this app's package name, as plain text
     * through the system share chooser.
     */
    private void shareClicked(String messageString) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_TEXT, messageString + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, messageString);

        soundPlayer.playClickSound();

        startActivity(Intent.createChooser(sharingIntent, "Share Via"));
    }

    /**
     * Both the car loop and lane changes can post this dialog, and the isComplete guard makes sure
     * only the first one builds it. The ad is only shown when the network is up, the click limit
     * has not been reached and the ad has finished loading.
     */
    public void showResultDialog(final AppCompatActivity activity) {
        // Used this method for avoid double dialog
        if (isComplete) {
            return;
        }
        isComplete = true;

        if (sp.isNetworkAvailable() && sp.getAdsCount() < getResources().getInteger(R.integer.ads_limit)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

        View customView = activity.getLayoutInflater().inflate(R.layout.custom_result_dialog, findViewById(R.id.result_dialog));

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(customView);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        // This game's stars are added to the saved total once, since the guard above stops a
        // second run.
        sp.setStars(sp.getStars() + stars);

        Log.d("CHECK REPEAT", "OK");

        // Calculate result
        int result = (stars / 10 > 1 ? stars / 10 : 2) * stars + vehicleCount;
        ((TextView) customView.findViewById(R.id.textView_score)).setText(String.valueOf(result));

        // The score is stars times a multiplier, which is 2 until stars reach 20 and stars / 10
        // after that, plus vehicleCount. For example, 7 stars and 30 cars give 44, and 35 stars
        // and 50 cars give 155. A crash before five passes can give a negative score. A score
        // equal to the best still counts as a new best.
        if (result >= sp.getBestScore()) {
            sp.setBestScore(result);
            ((TextView) customView.findViewById(R.id.textView_score)).setTextColor(Color.GREEN);
            customView.findViewById(R.id.new_best_label).setVisibility(View.VISIBLE);
        }

        ((TextView) customView.findViewById(R.id.textView_best)).setText(String.valueOf(sp.getBestScore()));
        ((TextView) customView.findViewById(R.id.tv_starts)).setText(String.valueOf(stars));
        ((TextView) customView.findViewById(R.id.tv_vehicle_count)).setText(String.valueOf(vehicleCount));

        // Share opens the chooser and closes the dialog; home ends this screen; restart launches a
        // new instance of this activity and finishes this one, so all game state starts fresh.
        customView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareClicked(getString(R.string.share_subject));
                dialog.cancel();
            }
        });
        customView.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundPlayer.playClickSound();
                finish();
                dialog.cancel();
            }
        });
        customView.findViewById(R.id.btn_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundPlayer.playClickSound();
                startActivity(new Intent(Way4Activity.this, Way4Activity.class));
                finish();
                dialog.cancel();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While running, Back pauses the game. Between a crash and its result it waits, and after
        // that it uses the default handling.
        if (incomplete) {
            setGamePaused();
        } else if (isComplete) {
            super.onBackPressed();
        }
    }

    /**
     * Shows the pause dialog. Resume sets incomplete to true before starting new loops, since the
     * loops exit at once while it is false.
     */
    public void showPauseDialog(final AppCompatActivity activity) {
        View customView = activity.getLayoutInflater().inflate(R.layout.custom_pause_dialog, findViewById(R.id.pause_dialog));

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(customView);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        customView.findViewById(R.id.btn_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incomplete = true;

                soundPlayer.playClickSound();

                new VillainCarMove(Way4Activity.this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new BackgroundMove(Way4Activity.this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                dialog.cancel();
            }
        });
        customView.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundPlayer.playClickSound();
                finish();
                dialog.cancel();
            }
        });
        // Cancelling the dialog without resuming, for example with Back, finishes the activity;
        // resume has already set incomplete, so its own cancel keeps the game open.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!incomplete) {
                    finish();
                }
            }
        });
    }

    /**
     * Maps the saved car name to its hero view; any name not listed falls back to the first car.
     */
    private ImageView getSelectedHeroCar() {
        switch (sp.getSelectedCarName()) {
            case "car2":
                return findViewById(R.id.car_hero2);
            case "car3":
                return findViewById(R.id.car_hero3);
            case "car4":
                return findViewById(R.id.car_hero4);
            case "car5":
                return findViewById(R.id.car_hero5);
            case "car6":
                return findViewById(R.id.car_hero6);
            case "car7":
                return findViewById(R.id.car_hero7);
            case "car8":
                return findViewById(R.id.car_hero8);
            default:
                return findViewById(R.id.car_hero1);
        }
    }
}
