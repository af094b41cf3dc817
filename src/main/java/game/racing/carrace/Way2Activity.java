/*
 * Runs a two-lane car-dodging game. After a 300 ms delay it reads the two lane X positions from
 * the first two villain cars, places the star, and starts two AsyncTask loops that sleep speed ms
 * and then post a frame to the UI thread. VillainCarMove scrolls the cars and star, counts each
 * car that passes the bottom, raises difficulty and checks collisions and star pickups, while
 * BackgroundMove scrolls bushes and the center line. Swipes and taps start ChangeSide lane moves
 * or jumps, and a jump makes the hero briefly immune to collisions. The shared flag incomplete is
 * true only while play runs: every loop exits once a crash, pause or focus loss clears it, and
 * resuming from the pause dialog starts fresh loops. A crash shows a result dialog once, guarded
 * by isComplete, which scores the run, updates the saved stars and best score and may show an
 * interstitial ad.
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

public class Way2Activity extends AppCompatActivity {

    LinearLayout centerLine;
    /**
     * Six obstacle cars; villain[0] and villain[1] also supply the two lane X values in xs at
     * start, and their X is reused as a lane for the star after a pickup.
     */
    ImageView[] villain = new ImageView[6];
    /**
     * Two columns of roadside bushes; each array is recycled separately, so a bush is only spaced
     * against others in its own array.
     */
    ImageView[] bushes1 = new ImageView[7];
    ImageView[] bushes2 = new ImageView[7];
    ImageView hero, star;
    TextView textViewStarCount, textViewVehicleCount, textViewJumpCount;
    /**
     * speed is the sleep in ms between frames, so a smaller value moves everything faster.
     * vehicleCount starts at -5, so the first five cars to pass bring it to zero. jumpCount is the
     * number of jumps in stock.
     */
    int screenHeight, stars = 0, vehicleCount = -5, turnSpeed, jumpCount = 0, lineDiff, speed, jumpTime;
    /**
     * True for jumpTime ms after a jump; collision and star checks are skipped while it is set.
     */
    boolean isJumped = false;
    SettingsPreferences sp;
    InterstitialAd interstitialAd;
    private SoundPlayer soundPlayer;
    /**
     * Pointer position at ACTION_DOWN, used to measure swipe distance.
     */
    float firstX, firstY;
    int[] xs = new int[2]; // x values of the left and right roads
    /**
     * incomplete is true only while the game runs, and every loop and touch handler tests it;
     * isComplete makes sure the result dialog is built once per activity.
     */
    boolean incomplete = true, isComplete = false;
    int atRoad = 1; // start at left road
    /**
     * Set once a swipe has triggered an action, so one gesture gives a single turn or jump and its
     * ACTION_UP is not treated as a tap.
     */
    boolean isTurning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_2way);

        sp = new SettingsPreferences(this);

        MobileAds.initialize(this);
        // The interstitial is only created and loaded while the saved click count is under the
        // ads_limit resource; each ad click raises that count.
        if (sp.getAdsCount()<getResources().getInteger(R.integer.ads_limit)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.test_interstitial_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    sp.setAdsCount(sp.getAdsCount()+1);
                }
            });
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        soundPlayer = new SoundPlayer(this);
        // Base values, every new lap will effect these
        speed = 5; // Moving speed of vehicles
        turnSpeed = 8; // Turning speed of the hero car
        jumpTime = 1200;

        hero = getSelectedHeroCar();
        hero.setVisibility(View.VISIBLE);

        star = findViewById(R.id.btn_star);
        // This value is replaced in the delayed start below by -screenHeight / 7.
        lineDiff = findViewById(R.id.line).getHeight();

        textViewStarCount = findViewById(R.id.tv_starts);
        textViewStarCount.setText("0");
        textViewVehicleCount = findViewById(R.id.tv_vehicle_count);
        textViewVehicleCount.setText("0");
        textViewJumpCount = findViewById(R.id.tv_jump_count);
        textViewJumpCount.setText("0");

        // VILLAIN COMES TOP TO BOTTOM
        villain[0] = findViewById(R.id.btn_car1);
        villain[1] = findViewById(R.id.btn_car2);
        villain[2] = findViewById(R.id.btn_car3);
        villain[3] = findViewById(R.id.btn_car4);
        villain[4] = findViewById(R.id.btn_car5);
        villain[5] = findViewById(R.id.btn_car6);

        // BUSHES COME TOP TO BOTTOM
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

        // The sound icon reflects the saved music setting.
        findViewById(R.id.btn_sound).setBackgroundResource(sp.isMusicEnabled() ? R.drawable.sound_on : R.drawable.sound_off);

        // first generate 2 co ordinates
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The two lanes are the starting X of the first two villain cars.
                for (int x = 0; x < xs.length; x++)
                    xs[x] = (int) villain[x].getX();

                star.setX(xs[new Random().nextInt(xs.length)]);

                new VillainCarMove(Way2Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new BackgroundMove(Way2Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                screenHeight = centerLine.getHeight();
                // Example: a 1400 px tall center line gives lineDiff -200, and the line is moved
                // back to that offset whenever it scrolls past y 0. screenHeight is also the Y
                // past which cars, star and bushes are recycled.
                lineDiff = -screenHeight / 7;
            }
        }, 300);

        findViewById(R.id.parentView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches are handled only while the game runs; otherwise they fall through to
                // performClick.
                if (incomplete)
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            firstX = motionEvent.getX();
                            firstY = motionEvent.getY();
                            return true;
                        // A lift after a swipe just clears isTurning. A lift with no swipe is a
                        // tap and jumps, unless a jump is already running.
                        case MotionEvent.ACTION_UP: {
                            if (isTurning) isTurning = false;
                            else if (!isJumped) {
                                jumpOverCar();
                            }
                            isTurning = false;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // Only the first movement past 100 px in a gesture acts. Horizontal
                            // distance is tested first and picks a turn by direction; a drag from
                            // x 300 to x 180 gives 120 > 100 with newX smaller, so turnLeftClicked
                            // runs. An upward move over 100 px jumps, and a downward one sets
                            // isTurning but does nothing else.
                            if (!isTurning) {
                                float newX = motionEvent.getX(), newY = motionEvent.getY();

                                if (Math.abs(newX - firstX) > 100) {
                                    isTurning = true;
                                    if(newX < firstX)
                                        turnLeftClicked();
                                    else
                                        turnRightClicked();
                                }
                                else if (Math.abs(firstY - newY) > 100) {
                                    isTurning = true;
                                    if(newY < firstY)
                                        jumpOverCar();
                                }
                                return true;
                            }
                        }
                    }
                return view.performClick();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On focus loss a running game is paused and the pause dialog shown.
        sp.changeWindowFocus(hasFocus);
        if (!hasFocus)
            setGamePaused();
    }

    public void soundButtonClicked(View view) {
        // Toggles the saved music setting and swaps the button icon to match.
        boolean isOn = !sp.isMusicEnabled();
        sp.setMusicEnabled(isOn);
        view.setBackgroundResource(isOn ? R.drawable.sound_on : R.drawable.sound_off);
        soundPlayer.playClickSound();
    }

    /**
     * The home button pauses rather than leaving; leaving is done from the pause dialog.
     */
    public void homeButtonClicked(View view) {
        soundPlayer.playClickSound();
        setGamePaused();
    }

    /**
     * While running, clearing incomplete ends every loop and shows the pause dialog. Otherwise it
     * starts new movement tasks, whose loops run only while incomplete is true.
     */
    public void setGamePaused() {
        if (incomplete) {
            incomplete = false;
            showPauseDialog(this);
        } else {
            new VillainCarMove(Way2Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new BackgroundMove(Way2Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void jumpOverCar() {
        // Once play has stopped, a jump request ends the activity instead.
        if (!incomplete)
            finish();
        else if (!isJumped && jumpCount >= 1) {
            jumpCount--;
            textViewJumpCount.setText(jumpCount + "");
            isJumped = true;
            soundPlayer.playJumpSound();
            YoYo.with(Techniques.Pulse).
                    duration(jumpTime).playOn(hero);
            hero.setX(xs[atRoad - 1]);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isJumped = false;
                }
            }, jumpTime);
        }
    }

    /**
     * Passes side 1 to ChangeSide, which in onPostExecute raises atRoad by one, up to xs.length.
     */
    public void turnLeftClicked() {
        if (!incomplete)
            finish();
        else
            new ChangeSide(Way2Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, turnSpeed);
    }

    /**
     * Side 0 makes ChangeSide lower atRoad by one, down to 1.
     */
    public void turnRightClicked() {
        if (!incomplete)
            finish();
        else
            new ChangeSide(Way2Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, turnSpeed);
    }

    /**
     * Moves the hero sideways. The background loop requests turnSpeed-px steps, each step is
     * applied and checked on the UI thread, and the end result snaps the hero onto lane atRoad.
     */
    private static class ChangeSide extends AsyncTask<Integer, Integer, String> {
        private WeakReference<Way2Activity> activityWeakReference;

        ChangeSide(Way2Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Integer... integers) {
            Way2Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing())
                return "Activity Finished";
            int side = integers[0], speed = integers[1];

            // Steps continue only while play runs and the hero is at least 15 px past the bound
            // for its side: X >= xs[1] + 15 for side 1, or X <= xs[0] - 15 for side 0. When the
            // hero sits on a lane value neither holds, so no step is published and onPostExecute
            // makes the move.
            while (activity.incomplete && !activity.isDestroyed() && (activity.hero.getX() >= activity.xs[1] + 15 && side == 1 || activity.hero.getX() <= activity.xs[0] - 15 && side == 0)) {
                SystemClock.sleep(1); //sleep 1ms
                publishProgress(side, speed);
            }
            // The side is returned as text and parsed back in onPostExecute.
            return side + "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Way2Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing())
                return;

            int side = values[0], speed = values[1];

            // Side 1 steps toward smaller X and side 0 toward larger X, by turnSpeed px per step.
            if (side == 1)
                activity.hero.setX(activity.hero.getX() - speed);
            else
                activity.hero.setX(activity.hero.getX() + speed);

            // The star and every villain are checked on each step, so the hero can pick up a star
            // or crash mid-move.
            activity.checkStar(activity, activity.hero, activity.star);

            for (ImageView object : activity.villain) {
                if (activity.incomplete) {
                    checkCrush(activity, activity.hero, object);
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Way2Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing())
                return;

            // atRoad stays within 1..xs.length; at atRoad 2, side 1 leaves it at 2 and side 0
            // makes it 1. The hero is only snapped while the game is still running.
            if (Integer.parseInt(result) == 1) {
                if (activity.atRoad < activity.xs.length)
                    activity.atRoad += 1;
            } else if (activity.atRoad > 1)
                activity.atRoad -= 1;
            if (activity.incomplete)
                activity.hero.setX(activity.xs[activity.atRoad - 1]);
        }

        private void checkCrush(Way2Activity activity, View hero, View villain) {
            // Box-overlap test that leaves out the bottom tenth of both the hero and villain
            // heights, using integer division, so a 95 px car loses 9 px. A jumping hero never
            // collides. A hit stops play at once and shows the result 500 ms later.
            if (hero.getY() + hero.getHeight() - (hero.getHeight() / 10) >= villain.getY() && hero.getY() <= villain.getY() + villain.getHeight() - (villain.getHeight() / 10) && hero.getX() + hero.getWidth() >= villain.getX() && hero.getX() <= villain.getX() + villain.getWidth() && !activity.isJumped) {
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

    private static class BackgroundMove extends AsyncTask<Integer, Integer, String> {
        private WeakReference<Way2Activity> activityWeakReference;

        BackgroundMove(Way2Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Integer... values) {
            Way2Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing())
                return "";
            // speed is read again on each pass, so level changes made by VillainCarMove also speed
            // up this loop.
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
            Way2Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing())
                return;

            // BUSHES AND CENTER ROAD LINE MOVEMENT
            for (ImageView v : activity.bushes1)
                v.setY(v.getY() + 4);

            for (ImageView v : activity.bushes2)
                v.setY(v.getY() + 4);

            activity.centerLine.setY(activity.centerLine.getY() + 4);

            // Once the line has scrolled down past 0, it jumps back to lineDiff.
            if (activity.centerLine.getY() > 0) {
                activity.centerLine.setY(activity.lineDiff);
            }

            for (ImageView v : activity.bushes1) {
                restartLap(activity, v, true);
            }

            for (ImageView v : activity.bushes2) {
                restartLap(activity, v, false);
            }

        }

        /**
         * A bush past screenHeight is placed 500 to 3499 px above the top. Then, for each other
         * bush in the same array that it overlaps, it is lifted by that bush's height plus 100 px.
         */
        private void restartLap(Way2Activity activity, View view, boolean isBush1) {
            // means auto restart

            if (view.getY() > activity.screenHeight) {
                view.setY(-(new Random().nextInt(3000) + 500));

                ImageView[] bushes;
                if (isBush1) bushes = activity.bushes1;
                else bushes = activity.bushes2;

                for (ImageView bush : bushes) { // paste bushes apart
                    if (isThereObject(view, bush)) {
                        // this location is also used by other bushes
                        view.setY(view.getY() - bush.getHeight() - 100);
                    }
                }
            }
        }

        /**
         * Box-overlap test in both axes; a view is never compared with itself, judged by equal
         * view IDs.
         */
        private boolean isThereObject(View newView, View view) {
            if (view.getId() == newView.getId()) return false;
            return newView.getY() + newView.getHeight() >= view.getY() && newView.getY() <= view.getY() + view.getHeight() && newView.getX() + newView.getWidth() >= view.getX() && newView.getX() <= view.getX() + view.getWidth();
        }
    }

    /**
     * Scrolls villains 7 px and the star 4 px per frame, one frame per speed ms. Each frame it
     * checks star pickup, collisions, and recycling of anything past the bottom.
     */
    private static class VillainCarMove extends AsyncTask<Integer, Integer, String> {
        private WeakReference<Way2Activity> activityWeakReference;

        VillainCarMove(Way2Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... values) {
            Way2Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing())
                return "Activity Finished";
            while (!activity.isDestroyed() && activity.incomplete) {
                try {
                    Thread.sleep(activity.speed);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                publishProgress();
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Way2Activity activity = activityWeakReference.get();
            if (activity == null || activity.isFinishing())
                return;

            // NOW MOVE THE VILLAIN CARS
            for (ImageView v : activity.villain)
                v.setY(v.getY() + 7);

            activity.star.setY(activity.star.getY() + 4);

            if (activity.incomplete) {
                activity.checkStar(activity, activity.hero, activity.star);
                // The star reuses the villain restart, which does not count it as a vehicle.
                restartLap(activity, activity.star, false);
            }

            // Each car is checked for a crash before it is recycled, and checking stops once a
            // crash has ended play.
            for (ImageView v : activity.villain) {
                if (activity.incomplete) {
                    checkCrush(activity, activity.hero, v); // check collision
                    // END OF CHECKING CRUSH
                    restartLap(activity, v, false); // when end of road wil helps
                }
            }
        }

        /**
         * Unlike ChangeSide's check, only the hero's bottom tenth is left out here; the villain's
         * full height counts.
         */
        private void checkCrush(Way2Activity activity, View hero, View villain) {
            if (hero.getY() + hero.getHeight() - (hero.getHeight() / 10) >= villain.getY()
                    && hero.getY() <= villain.getY() + villain.getHeight()
                    && hero.getX() + hero.getWidth() >= villain.getX()
                    && hero.getX() <= villain.getX() + villain.getWidth()
                    && !activity.isJumped) {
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
         * A view past screenHeight, or any view when forced, is sent back above the screen into a
         * random lane. Only a natural pass of a car counts: vehicleCount rises, and each multiple
         * of 4 adds a jump while fewer than 8 are stocked.
         */
        private void restartLap(Way2Activity activity, View view, boolean forced) {
            if (view.getY() > activity.screenHeight || forced) {
                // means auto restart
                if (!forced && view != activity.star) {
                    // Starting at -5, the first car makes it -4, and -4 % 4 is 0 in Java, so that
                    // car already grants a jump; later grants come at 0, 4, 8 and so on.
                    activity.textViewVehicleCount.setText(++activity.vehicleCount + "");
                    if (activity.vehicleCount % 4 == 0 && activity.jumpCount < 8)
                        activity.textViewJumpCount.setText(++activity.jumpCount + "");

                    // CHANGE FOR NEXT LEVEL OF THE GAME
                    switch (activity.vehicleCount) {
                        // Levels change only on exact counts: at 10 a frame comes every 4 ms, at
                        // 20 every 3 ms with 1000 ms jumps, at 30 every 2 ms with 800 ms jumps,
                        // and at 40 every 1 ms with 600 ms jumps.
                        case 10:
                            activity.speed = 4;
                            break;
                        case 20:
                            activity.speed = 3;
                            activity.jumpTime = 1000;
                            break;
                        case 30:
                            activity.speed = 2;
                            activity.jumpTime = 800;
                            break;
                        case 40:
                            activity.speed = 1;
                            activity.jumpTime = 600;
                            break;
                    }
                }
                // The new Y lies between -1000 and -9998 px, the sum of two random offsets plus
                // 1000, so cars arrive at uneven gaps.
                view.setY(-(new Random().nextInt(6000) + new Random().nextInt(3000) + 1000));
                view.setX(activity.xs[new Random().nextInt(activity.xs.length)]);

                // If the new spot overlaps a villain in the same lane, the view is placed again by
                // a forced call, which skips counting; the loop then goes on over the remaining
                // villains.
                for (ImageView villain : activity.villain) { // if there is already villain car on this
                    // location then paste it above
                    if (isThereObject(view, villain))
                        restartLap(activity, view, true); // recursive run to paste next
                }
            }
        }

        /**
         * Counts as blocked only when X is exactly equal and the Y ranges touch or overlap; a view
         * never blocks itself.
         */
        private boolean isThereObject(View newView, View view) {
            if (view.getId() == newView.getId()) return false;
            return newView.getY() + newView.getHeight() >= view.getY() && newView.getY() <= view.getY() + view.getHeight() && view.getX() == newView.getX();
        }
    }

    /**
     * A pickup needs vertical overlap, exactly equal X and no jump in progress. It raises the star
     * count and puts the star 300 to 1299 px above the top, at the X of villain[0] or villain[1]
     * chosen at random.
     */
    private void checkStar(Way2Activity activity, View hero, View star) {
        if (hero.getY() + hero.getHeight() >= star.getY()
                && hero.getY() <= star.getY() + star.getHeight()
                && star.getX() == hero.getX()
                && !activity.isJumped) {

            activity.textViewStarCount.setText(++activity.stars + "");
            activity.soundPlayer.playStarPickedSound();
            activity.star.setY(-(new Random().nextInt(1000) + 300));
            activity.star.setX(new Random().nextInt(2) == 1 ? activity.villain[0].getX() : activity.villain[1].getX());
        }
    }

    /**
     * Sends the text plus a store link, built from this app's package name, through a chooser.
     */
    private void shareClicked(String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text + "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
        share.putExtra(Intent.EXTRA_SUBJECT, text);
        soundPlayer.playClickSound();
        startActivity(Intent.createChooser(share, "Share Via"));
    }

    /**
     * Runs once per activity thanks to isComplete, even though several collision checks may each
     * post it.
     */
    public void showResultDialog(final AppCompatActivity activity) {
        if (isComplete)
            return;
        isComplete = true;

        // isLoaded is only reached when the click count is under the limit, the same condition
        // under which onCreate created the ad.
        if (sp.isNetworkAvailable() && sp.getAdsCount()<getResources().getInteger(R.integer.ads_limit) && interstitialAd.isLoaded())
            interstitialAd.show();

        final View dialogView = activity.getLayoutInflater().inflate(R.layout.custom_result_dialog,
                findViewById(R.id.result_dialog));
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The run's stars are added to the saved total.
        sp.setStars(sp.getStars()+stars);

        Log.d("CHECK REPEAT", "OK");

        // Stars are weighted by stars / 10, with a minimum of 2. For example, 5 stars and 12 cars
        // give 5 * 2 + 12 = 22, while 35 stars and 40 cars give 35 * 3 + 40 = 145.
        int divisor = stars / 10;
        if (divisor <= 1) divisor = 2;
        int score = stars * divisor + vehicleCount;
        ((TextView) dialogView.findViewById(R.id.textView_score)).setText(score + "");

        // A tie with the saved best also counts as a new best and is highlighted.
        if (score >= sp.getBestScore()) {
            sp.setBestScore(score);
            ((TextView) dialogView.findViewById(R.id.textView_score)).setTextColor(Color.GREEN);
            dialogView.findViewById(R.id.new_best_label).setVisibility(View.VISIBLE);
        }

        ((TextView) dialogView.findViewById(R.id.textView_best)).setText(sp.getBestScore() + "");

        ((TextView) dialogView.findViewById(R.id.tv_starts)).setText(stars + "");
        ((TextView) dialogView.findViewById(R.id.tv_vehicle_count)).setText(vehicleCount + "");

        dialogView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareClicked(getString(R.string.share_subject));
                dialog.cancel();
            }
        });
        dialogView.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundPlayer.playClickSound();
                finish();
                dialog.cancel();
            }
        });
        // Restart opens a new instance of this activity and closes this one, so all game state
        // starts from its field defaults.
        dialogView.findViewById(R.id.btn_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundPlayer.playClickSound();
                startActivity(new Intent(Way2Activity.this, Way2Activity.class));
                finish();
                dialog.cancel();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While playing, back pauses instead of leaving; between a crash and its result it waits.
        if (incomplete)
            setGamePaused();
        else if (isComplete)
            super.onBackPressed();
    }

    public void showPauseDialog(final AppCompatActivity activity) {
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.custom_pause_dialog, findViewById(R.id.pause_dialog));
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialogView.findViewById(R.id.btn_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must come before dialog.cancel(), because the cancel listener finishes the
                // activity whenever incomplete is false.
                incomplete = true;
                soundPlayer.playClickSound();
                // New movement tasks are needed because the old loops ended when play stopped.
                new VillainCarMove(Way2Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new BackgroundMove(Way2Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.cancel();
            }
        });
        dialogView.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundPlayer.playClickSound();
                finish();
                dialog.cancel();
            }
        });
        // Cancelling through the back key or the home button leaves incomplete false, so the
        // activity closes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (!incomplete)
                    finish();
            }
        });
    }

    /**
     * Any saved name other than car2 to car8 gives car_hero1.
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
