/*
 * Runs a three-lane endless car race in which the player's car dodges villain cars scrolling down
 * the screen, picks up a star and can spend earned jumps to pass over a car. Two AsyncTask loops,
 * VillainCarMove and BackgroundMove, only sleep in the background and do all view movement in
 * onProgressUpdate on the UI thread. ChangeSide slides the hero between lanes on each swipe. All
 * three share the activity's fields: incomplete is the running flag whose clearing ends every
 * loop, isJumped turns off collisions, and speed, jumpTime, xs and atRoad drive motion. Lane
 * positions are known only after layout, so the loops first start from a task delayed by 300 ms; a
 * crash or pause clears incomplete, and resuming starts fresh loops.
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

/**
 * Keeps the game state in package-visible fields so the static task classes can read and change it
 * through their weak reference.
 */
public class Way3Activity extends AppCompatActivity {

    ImageView hero;
    ImageView star;
    /**
     * Seven villain cars; once layout is done, the x of the first three defines the lanes.
     */
    ImageView[] villain = new ImageView[7];
    /**
     * Two groups of roadside bushes; on respawn each group is only checked for overlap against
     * itself.
     */
    ImageView[] bushes1 = new ImageView[7];
    ImageView[] bushes2 = new ImageView[7];
    LinearLayout centerLine, centerLine2;
    /**
     * vehicleCount starts at -5, so the first five cars that pass do not lift the shown count
     * above zero; jumps are earned at counts divisible by six, the first at 0.
     */
    int jumpCount = 0, stars = 0, vehicleCount = -5;
    TextView textViewJumpCount, textViewStarCount, textViewVehicleCount;
    /**
     * speed is the sleep in ms between frames of the movement loops, so a smaller value is faster.
     * lineDiff is the negative y the center lines wrap back to. screenHeight is taken from
     * centerLine's height and is the y beyond which views are recycled.
     */
    int lineDiff, speed, jumpTime, screenHeight, turnSpeed;

    /**
     * While true, checkCrush and checkStar skip the hero, which is how a jump passes over a car.
     */
    boolean isJumped = false;
    /**
     * x of the three lanes, filled from villain[0..2] after layout; respawns and snaps use these
     * values, which keeps the exact x comparisons in isThereObject and checkStar meaningful.
     */
    int[] xs = new int[3];
    float firstX, firstY;
    /**
     * The loops run while incomplete is true, and clearing it on a crash or pause ends them;
     * isComplete makes showResultDialog run only once.
     */
    boolean incomplete = true, isComplete = false;
    /**
     * 1-based lane index into xs, kept between 1 and 3; ChangeSide raises it on a left turn and
     * lowers it on a right one.
     */
    int atRoad = 2;
    boolean isTurning = false; // false -> none, true -> turn
    SettingsPreferences sp;
    private SoundPlayer soundPlayer;
    InterstitialAd interstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_3way);

        sp = new SettingsPreferences(this);
        // load ads
        MobileAds.initialize(this);
        // The ad is only created while the stored count of ad clicks is below the limit; each
        // click counted by the listener moves toward that limit.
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
        // set up level speed
        speed = 5;
        // Starting values are 5 ms per frame, 8 px per turn step and 1200 ms per jump; restartLap
        // lowers speed and jumpTime as more cars pass.
        turnSpeed = 8;
        jumpTime = 1200;

        // customise character
        hero = getSelectedHeroCar();
        hero.setVisibility(View.VISIBLE);

        // reference for items
        star = findViewById(R.id.btn_star);
        // Before layout a view's height is 0; the delayed task below replaces this value with one
        // based on the measured height.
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

        findViewById(R.id.btn_sound).setBackgroundResource(sp.isMusicEnabled() ? R.drawable.sound_on : R.drawable.sound_off);

        // Positions and sizes are valid only after layout, so the lanes, screenHeight and lineDiff
        // are read, and the loops started, 300 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // detect coordinates of roads
                for (int i = 0; i < xs.length; i++) {
                    xs[i] = (int) villain[i].getX();
                }

                // place star on a road
                star.setX(xs[new Random().nextInt(xs.length)]);


                // start moving cars
                new VillainCarMove(Way3Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // start moving background
                new BackgroundMove(Way3Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // line difference
                screenHeight = centerLine.getHeight();
                // Example: a 1400 px center line gives lineDiff -200, so each stripe scrolls from
                // -200 to just past 0 and then wraps back.
                lineDiff = -screenHeight / 7;
            }
        }, 300); // wait until screen loaded


        findViewById(R.id.parentView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // After a crash or pause, touches are no longer read as gestures.
                if (!incomplete) return v.performClick();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Start point of the gesture; MOVE measures its distance from here.
                        firstX = event.getX();
                        firstY = event.getY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A swipe already handled in MOVE ends here with no further action; a
                        // touch that never moved more than 100 px counts as a tap and jumps.
                        if (isTurning) isTurning = false;
                        else if (!isJumped) jumpOverCar();
                        isTurning = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only one turn or jump happens per gesture: once a swipe fires, later
                        // MOVE events are ignored until UP.
                        if (isTurning) break;
                        float lastX = event.getX();
                        float lastY = event.getY();
                        // Horizontal movement is tested first, so a move of 120 px left and 150 px
                        // up turns left and does not jump.
                        if (Math.abs(lastX - firstX) > 100) {
                            isTurning = true;
                            if (lastX < firstX)
                                turnLeftClicked();
                            else
                                turnRightClicked();
                        } else if (Math.abs(firstY - lastY) > 100) {
                            // A vertical swipe also ends the gesture, but only an upward one (y
                            // decreasing) jumps; a downward one does nothing.
                            isTurning = true;
                            if (lastY < firstY)
                                jumpOverCar();
                        }
                        return true;
                }

                // UP and other actions fall through to performClick, so the view still reports a
                // click.
                return v.performClick();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        sp.changeWindowFocus(hasFocus);
        // Losing focus pauses a running race; setGamePaused clears incomplete, which stops both
        // loops.
        if (!hasFocus) setGamePaused();
    }

    /**
     * Flips the stored music setting and switches the button image to match.
     */
    public void soundButtonClicked(View view) {
        boolean isSoundOn = !sp.isMusicEnabled();
        sp.setMusicEnabled(isSoundOn);
        if (isSoundOn) {
            view.setBackgroundResource(R.drawable.sound_on);
        } else {
            view.setBackgroundResource(R.drawable.sound_off);
        }
        soundPlayer.playClickSound();
    }

    public void homeButtonClicked(View view) {
        soundPlayer.playClickSound();
        setGamePaused();
    }

    /**
     * Acts as a toggle: a running race is stopped by clearing incomplete and the pause dialog is
     * shown; otherwise new movement loops are started.
     */
    public void setGamePaused() {
        if (incomplete) {
            incomplete = false;
            showPauseDialog(this);
        } else {
            // start moving cars
            new VillainCarMove(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // start moving background
            new BackgroundMove(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Spends one earned jump: for jumpTime ms the hero ignores cars and stars while a Pulse
     * animation plays. A call while the race is not running finishes the activity; a call while
     * already jumping or with no jumps left does nothing.
     */
    public void jumpOverCar() {
        if (!incomplete) {
            finish();
            return;
        }
        if (isJumped || jumpCount < 1) return;

        textViewJumpCount.setText("" + (--jumpCount));
        isJumped = true;
        soundPlayer.playJumpSound();
        YoYo.with(Techniques.Pulse)
                .duration(jumpTime)
                .playOn(hero);
        // atRoad is 1-based, so lane 2 snaps the hero to xs[1].
        hero.setX(xs[atRoad - 1]);

        // Clears the immunity after the same duration as the animation; jumpTime is read when the
        // jump starts, so a speed step during the jump does not change it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isJumped = false;
            }
        }, jumpTime);
    }


    /**
     * In ChangeSide, direction 1 means left and turnSpeed is the number of px moved per step.
     */
    public void turnLeftClicked() {
        if (!incomplete) {
            finish();
            return;
        }
        new ChangeSide(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, turnSpeed);
    }

    /**
     * Direction 0 means a move to the right.
     */
    public void turnRightClicked() {
        if (!incomplete) {
            finish();
            return;
        }
        new ChangeSide(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, turnSpeed);
    }

    /**
     * Scrolls the villains and the star. The background loop only sleeps speed ms and publishes;
     * each progress step moves the views, checks pickups and crashes, and recycles views that left
     * the screen.
     */
    private static class VillainCarMove extends AsyncTask<Integer, Integer, String> {
        /**
         * Each callback reads this reference again and returns early when it is cleared or the
         * activity is finishing.
         */
        private WeakReference<Way3Activity> activityWeakReference;

        VillainCarMove(Way3Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... integers) {
            Way3Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return "Activity Finished";
            }
            // Runs until the activity is destroyed or a crash or pause clears incomplete; at speed
            // 5 that is up to about 200 frames a second.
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
            Way3Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Villains move 7 px per frame and the star 4 px, so the cars overtake the star.
            int step = 7;
            for (ImageView vil : activity.villain) {
                vil.setY(vil.getY() + step);
            }
            activity.star.setY(activity.star.getY() + (step - 3));

            // collect star
            if (activity.incomplete) {
                activity.checkStar(activity, activity.hero, activity.star);
                // The star goes through the same recycle, so a star that leaves the screen
                // respawns on any of the three lanes, without counting as a vehicle.
                restartLap(activity, activity.star, false);
            }


            // Checks each villain only while the race runs, so after a crash in this frame no
            // other car triggers a second result or is recycled.
            for (ImageView view : activity.villain) {
                if (activity.incomplete) {
                    checkCrush(activity, activity.hero, view);
                    restartLap(activity, view, false);
                }
            }

        }

        /**
         * Box overlap on both axes, except that the bottom tenth of the hero is left out: a 200 px
         * hero at y 1000 has a hit zone ending at 1180. A crash stops the loops by clearing
         * incomplete and shows the result 500 ms later.
         */
        private void checkCrush(Way3Activity activity, View hero, View villain) {
            if (hero.getY() + hero.getHeight() - hero.getHeight() / 10 >= villain.getY() &&
                    hero.getY() <= villain.getY() + villain.getHeight() &&
                    hero.getX() + hero.getWidth() >= villain.getX() &&
                    hero.getX() <= villain.getX() + villain.getWidth() && !activity.isJumped) {
                activity.incomplete = false;
                activity.soundPlayer.playCarHitSound();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.showResultDialog(activity);
                    }
                }, 500);
            }
        }


        /**
         * The counter and speed steps run only on a real pass of a villain below the screen. The
         * recursive re-roll passes ignoreCounter = true so a respawn never counts twice; it
         * repeats until the view shares a lane with no overlapping villain.
         */
        private void restartLap(Way3Activity activity, View view, boolean ignoreCounter) {
            // Views still on screen are left alone unless this call is a re-roll.
            if (view.getY() > activity.screenHeight || ignoreCounter) {
                if (!ignoreCounter && view != activity.star) {
                    activity.textViewVehicleCount.setText("" + (++activity.vehicleCount));
                    // Java's % keeps the sign, so counts -5 to -1 never match; the first jump is
                    // awarded at 0, then one every six cars, while fewer than six are held.
                    if (activity.vehicleCount % 6 == 0 && activity.jumpCount < 6) {
                        activity.textViewJumpCount.setText("" + (++activity.jumpCount));
                    }

                    // The count rises by one per pass, so each speed step is hit once: at 40 the
                    // frame sleep drops to 4 ms, and from 80 on jumps also get shorter, down to
                    // 600 ms at 200.
                    switch (activity.vehicleCount) {
                        case 200:
                            activity.speed = 1;
                            activity.jumpTime = 600;
                            break;
                        case 120:
                            activity.speed = 2;
                            activity.jumpTime = 800;
                            break;
                        case 80:
                            activity.speed = 3;
                            activity.jumpTime = 1000;
                            break;
                        case 40:
                            activity.speed = 4;
                            break;
                    }
                }

                // Respawns between 1000 and 9998 px above the top; the sum of two random parts
                // spreads the gaps between cars.
                view.setY(-(new Random().nextInt(6000) + new Random().nextInt(3000) + 1000));
                // x is always one of the lane values, so the exact x comparisons in isThereObject
                // and checkStar hold.
                view.setX(activity.xs[new Random().nextInt(activity.xs.length)]);

                // After a re-roll the loop goes on checking the remaining villains against the new
                // position, so one pass can re-roll more than once.
                for (ImageView vill : activity.villain) {
                    if (isThereObject(view, vill)) {
                        restartLap(activity, view, true);
                    }
                }
            }
        }

        private boolean isThereObject(View newView, View view) {
            // The same id means the same view, which never blocks itself; otherwise a block needs
            // the same lane and any vertical overlap.
            if (view.getId() == newView.getId()) return false;
            else if (newView.getY() + newView.getHeight() >= view.getY() && newView.getY() <= view.getY() + view.getHeight() &&
                    view.getX() == newView.getX()) {
                return true;
            } else {
                return false;
            }
        }

    }

    private static class BackgroundMove extends AsyncTask<Integer, Integer, String> {
        private WeakReference<Way3Activity> activityWeakReference;

        BackgroundMove(Way3Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Integer... integers) {
            Way3Activity activity = activityWeakReference.get();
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
            Way3Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            int step = 4;
            for (ImageView bush : activity.bushes1) {
                bush.setY(bush.getY() + step);
            }
            for (ImageView bush : activity.bushes2) {
                bush.setY(bush.getY() + step);
            }
            activity.centerLine.setY(activity.centerLine.getY() + step);
            activity.centerLine2.setY(activity.centerLine2.getY() + step);

            // When a line's top passes 0 it is set back to lineDiff, so it scrolls in a loop.
            if (activity.centerLine.getY() > 0) {
                activity.centerLine.setY(activity.lineDiff);
            }
            if (activity.centerLine2.getY() > 0) {
                activity.centerLine2.setY(activity.lineDiff);
            }

            // The flag chooses which bush group a respawn is checked against, so each group only
            // avoids its own bushes.
            for (ImageView view : activity.bushes1) {
                restartLap(activity, view, true);
            }
            for (ImageView view : activity.bushes2) {
                restartLap(activity, view, false);
            }
        }


        /**
         * Respawns a bush 500 to 3499 px above the top; each overlap with a bush of the chosen
         * group pushes it higher by that bush's height plus 100 px.
         */
        private void restartLap(Way3Activity activity, ImageView view, boolean isBush1) {
            if (view.getY() > activity.screenHeight) {
                view.setY(-(new Random().nextInt(3000) + 500));
                ImageView[] bushes = isBush1 ? activity.bushes1 : activity.bushes2;
                for (ImageView bush : bushes) {
                    if (isThereObject(view, bush)) {
                        view.setY(view.getY() - bush.getHeight() - 100);
                    }
                }
            }
        }

        /**
         * Checks full box overlap on both axes, since bush x values are not snapped to lanes.
         */
        private boolean isThereObject(View newView, View view) {
            if (view.getId() == newView.getId()) return false;
            else if (newView.getY() + newView.getHeight() >= view.getY() && newView.getY() <= view.getY() + view.getHeight() &&
                    newView.getX() + newView.getWidth() >= view.getX() && newView.getX() <= view.getX() + view.getWidth()) {
                return true;
            } else {
                return false;
            }
        }


    }

    /**
     * Slides the hero one lane per swipe. The background loop publishes a step every 1 ms until
     * the hero nears the target lane, each step moves it turnSpeed px and checks stars and
     * crashes, and onPostExecute then updates atRoad and snaps the hero onto the lane.
     */
    private static class ChangeSide extends AsyncTask<Integer, Integer, String> {
        private WeakReference<Way3Activity> activityWeakReference;

        ChangeSide(Way3Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Integer... integers) {
            Way3Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return "Activity Finished";
            }
            int direction = integers[0]; // direction 1 -> left, 0 -> right
            // Each clause pairs a direction with a starting lane and runs until the hero is within
            // 15 px of the target. Moving left from lane n aims at xs[n], and moving right aims at
            // xs[n-2], so lane numbers rise toward the left. From an edge lane no clause holds in
            // the outward direction, and the loop does not run.
            while (activity.incomplete && ((activity.hero.getX() >= activity.xs[1] + 15 && direction == 1 && activity.atRoad == 1) ||
                    (activity.hero.getX() >= activity.xs[2] + 15 && direction == 1 && activity.atRoad == 2) ||
                    (activity.hero.getX() <= activity.xs[1] - 15 && direction == 0 && activity.atRoad == 3) ||
                    (activity.hero.getX() <= activity.xs[0] - 15 && direction == 0 && activity.atRoad == 2)) && !activity.isDestroyed()) {
                SystemClock.sleep(1);
                publishProgress(direction, integers[1]);
            }

            // Example: moving right from lane 2 with xs[0] at 600 and the hero at 300, the hero
            // moves 8 px at a time until x passes 585; then atRoad becomes 1 and x snaps to 600.
            return "" + direction;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Way3Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            int direction = values[0];
            int speed = values[1];

            if (direction == 1)
                activity.hero.setX(activity.hero.getX() - speed);
            else
                activity.hero.setX(activity.hero.getX() + speed);
            activity.checkStar(activity, activity.hero, activity.star);
            for (ImageView view : activity.villain) {
                if (activity.incomplete) checkCrush(activity, activity.hero, view);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Way3Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The direction comes back as a string because it is the task's result type; the
            // bounds checks keep atRoad within 1 to 3.
            int direction = Integer.parseInt(s);
            if (direction == 1) {
                if (activity.atRoad < activity.xs.length)
                    activity.atRoad++;
            } else {
                if (activity.atRoad > 1)
                    activity.atRoad--;
            }

            // No snap after a crash, so the hero stays where it was hit.
            if (activity.incomplete) activity.hero.setX(activity.xs[activity.atRoad - 1]);
        }

        /**
         * Like VillainCarMove's check, but the villain's bottom tenth is also left out, so a
         * sideways move needs slightly more overlap to count as a crash.
         */
        private void checkCrush(Way3Activity activity, View hero, View villain) {
            if (hero.getY() + hero.getHeight() - hero.getHeight() / 10 >= villain.getY() &&
                    hero.getY() <= villain.getY() + villain.getHeight() - villain.getHeight() / 10 &&
                    hero.getX() + hero.getWidth() >= villain.getX() &&
                    hero.getX() <= villain.getX() + villain.getWidth() && !activity.isJumped) {
                activity.incomplete = false;
                activity.soundPlayer.playCarHitSound();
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
     * Pickup needs vertical overlap and the exact same x, so the star is only collected when the
     * hero sits on its lane rather than mid-turn, and never while jumping.
     */
    private void checkStar(Way3Activity activity, View hero, View star) {
        if (hero.getY() + hero.getHeight() >= star.getY() &&
                hero.getY() <= star.getY() + star.getHeight() &&
                star.getX() == hero.getX() && !activity.isJumped) {
            activity.textViewStarCount.setText("" + (++activity.stars));
            activity.soundPlayer.playStarPickedSound();
            // The new star is placed 300 to 1299 px above the top, on the current x of villain[0]
            // or villain[1], both of which hold lane values.
            activity.star.setY(-(new Random().nextInt(1000) + 300));

            activity.star.setX(new Random().nextInt(2) == 1 ? activity.villain[0].getX() : activity.villain[1].getX());
        }
    }

    /**
     * Shares the subject together with a store link built from this app's package name, through
     * the system chooser.
     */
    private void shareClicked(String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, subject + "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        soundPlayer.playClickSound();
        startActivity(Intent.createChooser(intent, "Share Via"));
    }

    /**
     * Ends a race once: shows an interstitial if allowed and loaded, then a result dialog with the
     * score, and adds this run's stars to the stored total.
     */
    public void showResultDialog(AppCompatActivity activity) {
        if (isComplete) return;
        isComplete = true;
        if (sp.isNetworkAvailable() && sp.getAdsCount() < getResources().getInteger(R.integer.ads_limit)) {
            if (interstitialAd.isLoaded()) interstitialAd.show();
        }
        View view = activity.getLayoutInflater().inflate(R.layout.custom_result_dialog, findViewById(R.id.result_dialog));
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        sp.setStars(sp.getStars() + stars);
        Log.d("CHECK REPEAT", "OK");
        // The star multiplier is stars / 10 but never less than 2: 15 stars score 2 × 15, and 35
        // stars with 120 cars score 3 × 35 + 120 = 225.
        int finalScore = ((stars / 10) > 1 ? stars / 10 : 2) * stars + vehicleCount;
        ((TextView) view.findViewById(R.id.textView_score)).setText("" + finalScore);
        // A score equal to the best also counts as a new best.
        if (finalScore >= sp.getBestScore()) {
            sp.setBestScore(finalScore);
            ((TextView) view.findViewById(R.id.textView_score)).setTextColor(Color.GREEN);
            view.findViewById(R.id.new_best_label).setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.textView_best)).setText("" + sp.getBestScore());
        ((TextView) view.findViewById(R.id.tv_starts)).setText("" + stars);
        ((TextView) view.findViewById(R.id.tv_vehicle_count)).setText("" + vehicleCount);

        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareClicked(getString(R.string.share_subject));
                dialog.cancel();
            }
        });

        view.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundPlayer.playClickSound();
                finish();
                dialog.cancel();
            }
        });

        view.findViewById(R.id.btn_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundPlayer.playClickSound();
                // Restart opens a fresh instance and finishes this one, so all fields start over.
                startActivity(new Intent(Way3Activity.this, Way3Activity.class));
                finish();
                dialog.cancel();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // During a race Back pauses instead of leaving; between a crash and its result it waits.
        if (incomplete) setGamePaused();
        else if (isComplete) super.onBackPressed();
    }

    /**
     * Shown while the race is stopped, with incomplete false the whole time the dialog is up.
     */
    public void showPauseDialog(AppCompatActivity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.custom_pause_dialog, findViewById(R.id.pause_dialog));
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        view.findViewById(R.id.btn_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the loops start, since they exit at once while it is false, and
                // before cancel so the cancel listener does not finish the activity.
                incomplete = true;
                soundPlayer.playClickSound();

                // start moving cars
                new VillainCarMove(Way3Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // start moving background
                new BackgroundMove(Way3Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                dialog.cancel();
            }
        });

        view.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundPlayer.playClickSound();
                finish();
                dialog.cancel();
            }
        });

        // Any cancel without a resume, such as Back on the dialog, leaves the game.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (!incomplete) finish();
            }
        });
    }


    /**
     * Any stored name other than car2 to car8 shows car_hero1.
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
