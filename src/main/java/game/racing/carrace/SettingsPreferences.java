/*
 * Wraps the app's default SharedPreferences for progress and settings: the selected car, per-car
 * prices keyed by car name, stars, best score, ad counters, last-use date, and the sound and music
 * flags. Every value is written with apply(). It also controls background music through a static
 * MediaPlayer, so instances made by different activities start, pause and resume the same track.
 * setMusicEnabled and changeWindowFocus affect the track only after playMusic has created it.
 * Other helpers check connectivity, show a reward dialog that can add stars, and map the selected
 * car name to its drawable.
 */
package game.racing.carrace;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsPreferences {
    private static final String APP_LAST_USE = "last_use_date" ;
    private static final String SELECTED_CAR = "selected_car";
    private static final String PLAY_MUSIC = "play_music";
    private static final String PLAY_SOUND = "play_sound";
    private static final String ADS_COUNT = "ads_count" ;
    private static final String VIDEO_ADS_COUNT = "vid_ads_count" ;
    private static final String BEST_SCORE = "best_score" ;
    private static final String STARS = "stars" ;
    /**
     * Preference access and MediaPlayer.create both use the context this instance was built with.
     */
    private Context context ;

    private final static int JUMP_SOUND = 1 ;
    private final static int STAR_SOUND = 2 ;
    private final static int CRASH_SOUND = 3 ;


    public TextToSpeech speaker ;

    /**
     * Static so every activity's instance controls the same background track. playMusic releases
     * and replaces it.
     */
    private static MediaPlayer mp ;

    public SettingsPreferences( Context context ) {
        this.context = context ;
    }


    /**
     * Speaks with QUEUE_FLUSH, which cuts off any speech in progress, and only while sound effects
     * are enabled; speaker must be assigned before this is called.
     */
    public void speakText( String text ) {

        if( isSoundEnabled() ) {
            // speak
            speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }


    public void setAppLastUseDate( String date ) {
        // apply() writes to disk in the background, but the next getter call on these preferences
        // already sees the new value.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit() ;
        editor.putString(APP_LAST_USE, date) ;
        editor.apply();
    }

    public String getAppLastUseDate() {
        // Returns "first-use" until a date has been stored.
        return PreferenceManager.getDefaultSharedPreferences( context ).getString( APP_LAST_USE, "first-use" ) ;
    }

    public void setSelectedCarName( String carName ) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit() ;
        editor.putString(SELECTED_CAR, carName) ;
        editor.apply();
    }

    public String getSelectedCarName() {
        // Defaults to car1, so car1 counts as selected before any choice is stored.
        return PreferenceManager.getDefaultSharedPreferences( context ).getString( SELECTED_CAR, "car1" ) ;
    }

    public void setAdsCount( int count ) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit() ;
        editor.putInt(ADS_COUNT, count) ;
        editor.apply();
    }

    public int getAdsCount() {
        return PreferenceManager.getDefaultSharedPreferences( context ).getInt( ADS_COUNT, 0 ) ;
    }

    public void setCarPrice( String carName, int price ) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit() ;
        // The car name itself is the key, so car keys share one namespace with the constant keys
        // above.
        editor.putInt(carName, price) ;
        editor.apply();
    }

    public int getCarPrice( String carName ) {
        // A missing key returns 0, which the car shop treats as owned.
        return PreferenceManager.getDefaultSharedPreferences( context ).getInt( carName, 0 ) ;
    }

    public void setVideoAdsCount( int count ) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit() ;
        editor.putInt(VIDEO_ADS_COUNT, count) ;
        editor.apply();
    }

    public int getVideoAdsCount( ) {
        return PreferenceManager.getDefaultSharedPreferences( context ).getInt( VIDEO_ADS_COUNT, 0 ) ;
    }

    /**
     * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
     */
    public void setSoundEnabled( Boolean isEnabled ) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit() ;
        editor.putBoolean(PLAY_SOUND, isEnabled) ;
        editor.apply();
    }

    public boolean isSoundEnabled() {
        return PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( PLAY_SOUND, true ) ;
    }

    public void setMusicEnabled( Boolean isEnabled ) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit() ;
        editor.putBoolean(PLAY_MUSIC, isEnabled) ;
        editor.apply();

        // Flips the track by its current state, not by isEnabled: a playing track pauses and a
        // paused track starts.
        if( mp != null ) {
            if( mp.isPlaying() ){
                mp.pause();
            } else {
                mp.start();
            }

        }

    }

    public boolean isMusicEnabled() {
        return PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( PLAY_MUSIC, true ) ;
    }

    /**
     * Losing focus pauses a playing track, and every other case, including regaining focus, calls
     * start(). Nothing happens while music is disabled or before playMusic has run.
     */
    public void changeWindowFocus( boolean hasFocus ) {
        if( isMusicEnabled() ) {
            if( mp != null ) {
                if( mp.isPlaying() && !hasFocus ){
                    mp.pause();
                } else {
                    mp.start();
                }

            }
        }
    }

    public void setStars( int stars ) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit() ;
        editor.putInt(STARS, stars) ;
        editor.apply();
    }

    /**
     * Returns 0 until stars are first stored.
     */
    public int getStars() {
        return PreferenceManager.getDefaultSharedPreferences( context ).getInt( STARS, 0 ) ;
    }

    public void setBestScore( int score ) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit() ;
        editor.putInt(BEST_SCORE, score) ;
        editor.apply();
    }

    public int getBestScore() {
        return PreferenceManager.getDefaultSharedPreferences( context ).getInt( BEST_SCORE, 0 ) ;
    }


    /**
     * Returns false when there is no connectivity service or no active network; a network that is
     * still connecting counts as available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ) ;
        NetworkInfo networkInfo = null ;
        if( connectivityManager != null ){
            networkInfo = connectivityManager.getActiveNetworkInfo() ;
        }

        return networkInfo != null && networkInfo.isConnectedOrConnecting() ;
    }

    /**
     * Static form for callers that have no instance; it gives the same result and returns false
     * early when the service is missing.
     */
    static boolean isNetworkAvailable( Context context ) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ) ;
        NetworkInfo networkInfo = null ;
        if( connectivityManager != null ){
            networkInfo = connectivityManager.getActiveNetworkInfo() ;
        } else
            return false ;

        return networkInfo != null && networkInfo.isConnectedOrConnecting() ;
    }



    public void playMusic() {

        // Each call releases the previous player, then creates a new one and stores it in the
        // shared field.
        if( mp != null ) {
            mp.release();
        }
        mp = MediaPlayer.create( context, R.raw.sound_bg) ;
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion( MediaPlayer mp ) {
                if( mp != null ) {
                    mp.release();
                }
            }
        });
        // Starting the track and then pausing it when music is off leaves it ready for
        // setMusicEnabled or changeWindowFocus to start later.
        mp.setLooping(true) ;
        mp.start();
        if( !isMusicEnabled() ){
            mp.pause();
        }


    }

    /**
     * Plays a one-shot raw resource on its own MediaPlayer, which the completion listener
     * releases; nothing plays while sound is disabled.
     */
    public void playSound( int id, int priority ) {

        if( isSoundEnabled() ) {
            MediaPlayer mp = MediaPlayer.create( context, id );
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion( MediaPlayer mp ) {
                    if( mp != null ) {
                        mp.release();
                    }
                }
            });
            mp.start();

        }

    }


    /**
     * Inflates the reward layout, fills in the icon, heading and message, and shows a dialog that
     * a touch outside cannot close. The button cancels the dialog and adds the reward to the stars
     * only when btnName equals COLLECT, ignoring case; for example, 120 stars plus a reward of 30
     * gives 150.
     */
    public void showRewardDialog(final AppCompatActivity activity, String heading, String message, final String btnName, int rewardImageId, final int reward){
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.custom_reward_dialog, activity.findViewById(R.id.reward_dialog));
        dialogLayout.findViewById(R.id.textView_rewardIcon).setBackground(activity.getResources().getDrawable(rewardImageId));
        ((TextView)dialogLayout.findViewById(R.id.textView_rewardHeading)).setText(heading);
        ((TextView)dialogLayout.findViewById(R.id.textView_rewardMessage)).setText(message);

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(dialogLayout);
        dialog.setCanceledOnTouchOutside(false) ;
        dialog.show();

        dialogLayout.findViewById(R.id.btn_collectReward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if(btnName.equalsIgnoreCase("COLLECT")){
                    setStars(getStars()+reward);
                }
            }
        });

    }

    /**
     * Maps car keys to drawables in a fixed order that does not follow the numbers in the names;
     * any unknown name falls back to car1's image.
     */
    public int getSelectedCarImageId() {

        switch( getSelectedCarName() ){
            case "car1" :
                return R.drawable.car7_h ;
            case "car2" :
                return R.drawable.car4_h ;
            case "car3" :
                return R.drawable.car8;
            case "car4" :
                return R.drawable.car3_h ;
            case "car5" :
                return R.drawable.car10 ;
            case "car6" :
                return R.drawable.car_police ;
            case "car7" :
                return R.drawable.car18 ;
            case "car8" :
                return R.drawable.car15 ;
        }

        return R.drawable.car7_h ;

    }

    public void playSound( int id ) {
    }

}
