/*
 * Home screen that shows the star count and chosen car from SettingsPreferences, toggles
 * background music, and opens the race screens, the car shop, a share sheet and store pages. Ads
 * are set up only while the stored ads count is below the ads_limit integer resource. A click on
 * either ad adds one to that count, and so does each interstitial shown on back press, so once the
 * count reaches the limit later launches skip ad setup. The race, car-shop and share handlers pass
 * through isViewsClickable, which blocks further taps for one second after an accepted one.
 */
package game.racing.carrace;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class HomeActivity extends AppCompatActivity {

    /**
     * Every read and write goes to the default shared preferences, so values changed on other
     * screens show up here when re-read.
     */
    SettingsPreferences sp ;
    private SoundPlayer soundPlayer;
    InterstitialAd interstitialAd ;
    AdView bannerAd ;
    boolean gamePaused = false ;
    /**
     * Tap gate for isViewsClickable: it is cleared by an accepted tap and set back after one
     * second.
     */
    boolean viewsClickable = true ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        sp = new SettingsPreferences(this) ;

        /* initialize google ads */
        MobileAds.initialize(this);

        // Compared against the stored count; for example, with a limit of 3 and a stored count of
        // 3, neither ad is created or loaded.
        int adsLimit = getResources().getInteger(R.integer.ads_limit) ;
        if (sp.getAdsCount() < adsLimit) {

            interstitialAd = new InterstitialAd(this) ;
            interstitialAd.setAdUnitId(getString(R.string.test_interstitial_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    // Each click on the interstitial stores one more toward the limit.
                    sp.setAdsCount( sp.getAdsCount() + 1 );
                }
            });
            interstitialAd.loadAd(new AdRequest.Builder().build());

            bannerAd = findViewById(R.id.adView) ;
            bannerAd.loadAd(new AdRequest.Builder().build());
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    // count the banner ad that was opened
                    sp.setAdsCount( sp.getAdsCount() + 1 );
                }
            });

        }



        // Constructing a SoundPlayer rebuilds the shared effect pool that the click sound plays
        // from.
        soundPlayer = new SoundPlayer(this) ;
        // Starts the shared looping track; playMusic pauses it again at once when music is
        // disabled, and the button image below mirrors that flag.
        sp.playMusic();

        findViewById(R.id.btn_sound).setBackgroundResource(sp.isMusicEnabled()?R.drawable.sound_on:R.drawable.sound_off);

    }


    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged(hasFocus);
        // Pauses the shared track when the window loses focus and starts it when focus returns,
        // but only while music is enabled.
        sp.changeWindowFocus( hasFocus );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset here so taps work as soon as the user returns, without waiting for the one-second
        // timer.
        viewsClickable = true ;
        // Stars may have changed in the car shop or a race.
        ((TextView) findViewById(R.id.tv_stars)).setText(sp.getStars()+"");
        ((ImageView)findViewById(R.id.btn_car)).setImageResource( sp.getSelectedCarImageId() );

        findViewById(R.id.btn_sound).setBackgroundResource(sp.isMusicEnabled()?R.drawable.sound_on:R.drawable.sound_off);
    }

    @Override
    public void onBackPressed() {
        int adsLimit = getResources().getInteger(R.integer.ads_limit) ;
        // The ad takes over the back press only when online, under the limit and loaded; in every
        // other case the default back handling runs.
        if (sp.isNetworkAvailable() && sp.getAdsCount() < adsLimit && interstitialAd.isLoaded()) {
            sp.setAdsCount( sp.getAdsCount() + 1 );
            interstitialAd.show();
        } else
        super.onBackPressed();
    }

    public void soundButtonClicked(View view) {
        soundPlayer.playClickSound();
        // Not gated by isViewsClickable; setMusicEnabled stores the flag and also flips the shared
        // track between playing and paused.
        boolean isMusicEnabled = !sp.isMusicEnabled() ;
        sp.setMusicEnabled(isMusicEnabled);
        view.setBackgroundResource(isMusicEnabled?R.drawable.sound_on:R.drawable.sound_off);
    }


    // share button

    private void shareClicked( String msgBody ) {

        // use default App in phone to share
        Intent shareIntent = new Intent( Intent.ACTION_SEND ) ;
        shareIntent.setType("text/plain") ;
        // The body gets the message plus the app's store-page address built from the package name,
        // and the subject gets the message alone.
        shareIntent.putExtra(Intent.EXTRA_TEXT, msgBody+"\n\nhttps://play.google.com/store/apps/details?id="+getPackageName() ) ;
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, msgBody ) ;
        // Wrapping the intent in a chooser shows the picker every time instead of using a default
        // share target.
        startActivity( Intent.createChooser( shareIntent,"Share Via"  ) );
    }


    public void shareButtonClicked( View view ) {
        if( isViewsClickable() ){
            shareClicked( getString( R.string.share_subject ) );
        }
    }//end share button code

    /**
     * Gated by isViewsClickable, so a double tap within one second starts only one race screen.
     */
    public void playEasy( View view ){
        if( isViewsClickable() ){
            soundPlayer.playClickSound();
            startActivity( new Intent(this, Way4Activity.class) );
        }
    }

    public void playNormal( View view ){
        if( isViewsClickable() ){
            soundPlayer.playClickSound();
            startActivity( new Intent(this, Way3Activity.class) );
        }
    }

    public void playHard( View view ){
        if( isViewsClickable() ){
            soundPlayer.playClickSound();
            startActivity( new Intent(this, Way2Activity.class) );
        }
    }

    public void changeCar( View view ){
        if( isViewsClickable() ){
            soundPlayer.playClickSound();
            startActivity( new Intent(this, SelectCarActivity.class) );
        }
    }

    /**
     * Returns true for the first tap and starts a one-second lockout; any call during that second
     * returns false. The Handler is bound to the calling thread's looper, so the reset runs on the
     * same UI thread.
     */
    private boolean isViewsClickable() {
        if( !viewsClickable )
            return false ;

        viewsClickable = false ;
        // make the views playable again after 1000ms = 1 sec
        // so that the view would not clicked twise ( double clicked ) .
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                viewsClickable = true ;
            }
        }, 1000 );

        return true ;
    }

    public void visitMoreApps( View view ) {
        // Opens the developer's store page in any app that handles ACTION_VIEW; this is not gated
        // against double taps.
        startActivity( new Intent( Intent.ACTION_VIEW , Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Dev+Studio")) );
    }

    public void rateApp(View view) {
        // Opens this app's own listing, found by package name.
        startActivity( new Intent( Intent.ACTION_VIEW , Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName())) );
    }

}
