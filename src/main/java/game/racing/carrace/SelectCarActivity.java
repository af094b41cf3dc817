/*
 * Car shop: each of eight cars stores its price in preferences under its own name, car1 to car8,
 * and a price of 0 means the car is owned. Tapping a car buys it when the stars cover the price,
 * which sets its price to 0. Tapping a car that is already owned selects it instead, and then only
 * the labels of the tapped car and the previously selected one are redrawn. The car name comes
 * from the tapped view's transition name, so each view's transition name must match its preference
 * key. cancelSelection restores the car that was selected when the screen opened, while
 * selectCarAndContinue keeps the current choice.
 */
package game.racing.carrace;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SelectCarActivity extends AppCompatActivity {

    SettingsPreferences sp ;
    private SoundPlayer soundPlayer;
    /**
     * lastSelectedCarName holds the choice at screen open, for cancelSelection to restore.
     * prevSelectedCarName holds the choice just before the latest tap, so that car's label can be
     * redrawn.
     */
    String lastSelectedCarName="", prevSelectedCarName = "";
    TextView textViewStarCount ;
    boolean gamePaused = false ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_car);


        sp = new SettingsPreferences(this);
        soundPlayer = new SoundPlayer(this);

        // The star total shown here is rewritten after each purchase.
        textViewStarCount = findViewById(R.id.tv_starts) ;
        textViewStarCount.setText(sp.getStars()+"");

        // All eight labels are drawn once here; later taps redraw only the cars that change.
        initPrice(R.id.car1_label, R.id.iv_car1_icon, R.id.tv_car1_price, "car1") ;
        initPrice(R.id.car2_label, R.id.iv_car2_icon, R.id.tv_car2_price, "car2") ;
        initPrice(R.id.car3_label, R.id.iv_car3_icon, R.id.tv_car3_price, "car3") ;
        initPrice(R.id.car4_label, R.id.iv_car4_icon, R.id.tv_car4_price, "car4") ;
        initPrice(R.id.car5_label, R.id.iv_car5_icon, R.id.tv_car5_price, "car5") ;
        initPrice(R.id.car6_label, R.id.iv_car6_icon, R.id.tv_car6_price, "car6") ;
        initPrice(R.id.car7_label, R.id.iv_car7_icon, R.id.tv_car7_price, "car7") ;
        initPrice(R.id.car8_label, R.id.iv_car8_icon, R.id.tv_car8_price, "car8") ;

        lastSelectedCarName = sp.getSelectedCarName() ;
        prevSelectedCarName = lastSelectedCarName ;

    }

    /**
     * Draws one car's label from its stored price. A price of 0 hides the star icon and shows
     * SELECTED on the selected background for the current car, or SELECT for other owned cars. A
     * positive price shows the star and the number.
     */
    private void initPrice( int labelLayoutId, int starIconId, int priceTextViewId, String carName ) {
        ImageView starIcon = findViewById(starIconId) ;
        TextView txtPrice = findViewById(priceTextViewId) ;
        LinearLayout priceLabelContainer = findViewById(labelLayoutId) ;

        // A car with no stored price reads as 0 and is therefore drawn as owned.
        int carPrice = sp.getCarPrice(carName) ;

        if( carPrice == 0 ){
            starIcon.setVisibility(View.GONE);
            if( carName.equals(sp.getSelectedCarName()) ) {
                txtPrice.setText("SELECTED");
                txtPrice.setTextSize(14);
                priceLabelContainer.setBackgroundResource(R.drawable.bg_car_selected);
            }else {
                txtPrice.setTextSize(18);
                txtPrice.setText("SELECT");
                priceLabelContainer.setBackgroundResource(R.drawable.bg_car_price);
            }
        } else {
            starIcon.setImageResource(R.drawable.star);
            txtPrice.setText( "" + carPrice );
            priceLabelContainer.setBackgroundResource(R.drawable.bg_car_price);
        }

    }

    /**
     * Redraws one car's label by name; a name outside car1 to car8 matches no case, and nothing is
     * redrawn.
     */
    private void initCarPrices( String carName ) {

        switch( carName ){
            case "car1":
                initPrice(R.id.car1_label, R.id.iv_car1_icon, R.id.tv_car1_price, carName) ;
                break ;
            case "car2":
                initPrice(R.id.car2_label, R.id.iv_car2_icon, R.id.tv_car2_price, carName) ;
                break ;
            case "car3":
                initPrice(R.id.car3_label, R.id.iv_car3_icon, R.id.tv_car3_price, carName) ;
                break ;
            case "car4":
                initPrice(R.id.car4_label, R.id.iv_car4_icon, R.id.tv_car4_price, carName) ;
                break ;
            case "car5":
                initPrice(R.id.car5_label, R.id.iv_car5_icon, R.id.tv_car5_price, carName) ;
                break ;
            case "car6":
                initPrice(R.id.car6_label, R.id.iv_car6_icon, R.id.tv_car6_price, carName) ;
                break ;
            case "car7":
                initPrice(R.id.car7_label, R.id.iv_car7_icon, R.id.tv_car7_price, carName) ;
                break ;
            case "car8":
                initPrice(R.id.car8_label, R.id.iv_car8_icon, R.id.tv_car8_price, carName) ;
                break ;
        }

    }

    private void shareClicked( String msgBody ) {

        // use default App in phone to share
        Intent shareIntent = new Intent( Intent.ACTION_SEND ) ;
        shareIntent.setType("text/plain") ;
        shareIntent.putExtra(Intent.EXTRA_TEXT, msgBody+"\n\nhttps://play.google.com/store/apps/details?id="+getPackageName() ) ;
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, msgBody ) ;
        startActivity( Intent.createChooser( shareIntent,"Share Via"  ) );
    }

    /**
     * Unlike the home screen's share button, this one is not gated against double taps.
     */
    public void shareButtonClicked( View view ) {
        shareClicked( getString( R.string.share_subject ) );
    }

    public void cancelSelection( View view ) {
        // Writes only when the selection changed during this visit, restoring the car that was
        // selected when the screen opened.
        if( !sp.getSelectedCarName().equals(lastSelectedCarName) )
        sp.setSelectedCarName( lastSelectedCarName );
        closeSelection() ;
    }

    private void closeSelection() {

            finish();

    }

    public void selectCar( View view ){
        soundPlayer.playClickSound();
        // Captured before any change, so the old car's label can switch from SELECTED to SELECT
        // below.
        prevSelectedCarName = sp.getSelectedCarName() ;
        // The view's transition name must equal the car's preference key, for example car3.
        String carName = view.getTransitionName() ;
        // Example: a price of 500 with 600 stars leaves 100 stars and sets the price to 0. The car
        // becomes owned but is not selected until it is tapped again. With 400 stars only the
        // toast appears.
        if( sp.getCarPrice(carName) > 0 ) {
            if (sp.getStars() >= sp.getCarPrice(carName)) {
                sp.setStars( sp.getStars() - sp.getCarPrice(carName)) ;
                sp.setCarPrice(carName, 0) ;
                textViewStarCount.setText(""+sp.getStars());
            } else {
                Toast.makeText(this, "not enough stars", Toast.LENGTH_SHORT).show();
            }
        } else {
            sp.setSelectedCarName(carName) ;
        }

        // Redraws the tapped car and the previously selected one; when both are the same car, it
        // is simply redrawn twice.
        initCarPrices( carName ) ;
        initCarPrices( prevSelectedCarName ) ;
    }

    public void selectCarAndContinue( View view ) {

        // Only closes the screen, because the selection was already saved when the car was tapped.
        Toast.makeText(this, sp.getSelectedCarName()+" Selected", Toast.LENGTH_SHORT).show();
        finish();

    }


}
