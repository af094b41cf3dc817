/*
 * Shows the splash screen with the player's selected car zooming in and the app version. After a
 * delay it runs a once-per-day check against the stored last-use date. A first launch seeds the
 * car prices and selection, and a new day resets the ad counters. Both show a reward dialog that
 * adds 50 stars when it closes. The same day goes straight to Home, and every path ends by
 * finishing this screen.
 */
package game.racing.carrace;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.Calendar;

public class SplashActivity extends AppCompatActivity {

    /**
     * Stored settings shared by the icon setup, the streak check and the reward dialog's star
     * update.
     */
    SettingsPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Must be created before the icon lookup and the delayed check, which both read it.
        sp=new SettingsPreferences(this);
        ( (ImageView)findViewById(R.id.splashIcon) ).setImageResource(sp.getSelectedCarImageId());
        YoYo.with(Techniques.ZoomIn)
                .duration(1700)
                .playOn(findViewById(R.id.splashIcon));
        // The 3000 ms delay lets the 1700 ms zoom-in finish before the streak check may leave this
        // screen. A splash destroyed meanwhile, as on a rotation, leaves the check to the new one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed())
                    checkDayStreak();
            }
        },3000);
        // If the package lookup fails, the version label keeps its layout text.
        try {
            ((TextView)findViewById(R.id.textView_version)).setText("Version "+getPackageManager().getPackageInfo(getPackageName(),0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    //used to check streak
    public void checkDayStreak(){
        // "first-use" marks that no date was ever stored. Storing today's date here means a second
        // launch on the same day skips the dialog.
        if (sp.getAppLastUseDate().equals("first-use")){
            sp.setAdsCount(0);
            sp.setVideoAdsCount(0);
            sp.setAppLastUseDate(getDateFormat(System.currentTimeMillis()));
            // Seeds every car's price, with car1 free and selected as the starting car.
            sp.setCarPrice("car1",0);
            sp.setCarPrice("car2",500);
            sp.setCarPrice("car3",1000);
            sp.setCarPrice("car4",1500);
            sp.setCarPrice("car5",600);
            sp.setCarPrice("car6",900);
            sp.setCarPrice("car7",1200);
            sp.setCarPrice("car8",1500);
            sp.setSelectedCarName("car1");
            showRewardDialog("Welcome!","Thank you for downloading "+getString(R.string.app_name)+" Game!\nYou will enjoy it so far.\nYou got 50 stars");
        }
        else {
            String appUseDate = sp.getAppLastUseDate();
            // Any difference triggers the bonus, not only a later day, so moving the clock back
            // also pays out.
            if (!getDateFormat(System.currentTimeMillis()).equals(appUseDate)){
                sp.setAppLastUseDate(getDateFormat(System.currentTimeMillis()));
                sp.setAdsCount(0);
                sp.setVideoAdsCount(0);
                showRewardDialog("Daily Bonus!","You got 50 stars of your daily reward.");
            }
            else{
                // Already rewarded today, so Home opens with no dialog.
                startActivity(new Intent(SplashActivity.this,HomeActivity.class));
                finish();
            }
        }
    }

    //get date format
    private String getDateFormat(long timeInMillis){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        // The month from Calendar is zero-based and nothing is padded, so the ninth of March gives
        // "9-2-" followed by the year. Only equality with the stored string matters.
        return (calendar.get(Calendar.DAY_OF_MONTH))+"-"+ (calendar.get(Calendar.MONTH))+"-"+calendar.get(Calendar.YEAR);
    }

    //remove back press
    @Override
    public void onBackPressed() {

    }

    //show user a reward
    public void showRewardDialog(String heading,String message){
        final View view = getLayoutInflater().inflate(R.layout.custom_reward_dialog,findViewById(R.id.reward_dialog));
        ((TextView)view.findViewById(R.id.textView_rewardHeading)).setText(heading);
        ((TextView)view.findViewById(R.id.textView_rewardMessage)).setText(message);

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(view);
        // The dialog then closes only through the button or back, and both run the cancel
        // listener.
        dialog.setCanceledOnTouchOutside(false);

        view.findViewById(R.id.btn_collectReward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // Every way the dialog closes goes through cancel, so the stars are added and Home opens
        // afterwards.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Gives 50 stars, the amount both dialog messages announce.
                sp.setStars(sp.getStars()+50);
                startActivity(new Intent(SplashActivity.this,HomeActivity.class));
                // Finishing means back from Home cannot return to the splash screen.
                finish();
            }
        });

        dialog.show();
    }
}
