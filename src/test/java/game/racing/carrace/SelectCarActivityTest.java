/*
 * Drives the car shop, opened from Home with 600 stars, through prices, buying and selecting, and
 * checks what Continue and Cancel do to the choice. Purchases are read back through a separate
 * SettingsPreferences. Continue is checked through a refreshed Home and a newly built race screen.
 */
package game.racing.carrace;

import static game.racing.carrace.GameHost.assertShared;
import static game.racing.carrace.GameHost.backgroundOf;
import static game.racing.carrace.GameHost.find;
import static game.racing.carrace.GameHost.follow;
import static game.racing.carrace.GameHost.imageOf;
import static game.racing.carrace.GameHost.launchHome;
import static game.racing.carrace.GameHost.tap;
import static game.racing.carrace.GameHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectCarActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SettingsPreferences sp = new SettingsPreferences(app);
    private ActivityController<HomeActivity> home;
    private SelectCarActivity shop;

    @Before
    public void setUp() throws Exception {
        GameHost.registerMusic();
        home = launchHome();
        // Set after launchHome so that the 50 welcome stars come first; 600 is exactly car5's
        // price.
        sp.setStars(600);
        tap(home.get(), "CHANGE CAR");
        shop = follow(home.get(), SelectCarActivity.class).get();
    }

    private void tapCar(String car) {
        // Each car view is found by its transition name, such as car5.
        find(shop.getWindow().getDecorView(), v -> car.equals(v.getTransitionName())).performClick();
    }

    @Test
    public void labelsShowPriceWithStarOrSelection() {
        assertEquals("600", text(shop, R.id.tv_starts));
        // car1 is already owned and selected, so it shows SELECTED and hides the star icon.
        assertEquals("SELECTED", text(shop, R.id.tv_car1_price));
        assertEquals(View.GONE, shop.findViewById(R.id.iv_car1_icon).getVisibility());
        assertEquals(R.drawable.bg_car_selected, backgroundOf(shop.findViewById(R.id.car1_label)));
        assertEquals("500", text(shop, R.id.tv_car2_price));
        assertEquals(R.drawable.star, imageOf(shop, R.id.iv_car2_icon));
        assertEquals(R.drawable.bg_car_price, backgroundOf(shop.findViewById(R.id.car2_label)));
    }

    @Test
    public void enoughStarsBuyTheCarAndASecondTapSelectsIt() {
        // Buying car5 spends all 600 stars and sets its stored price to 0, but car1 stays
        // selected.
        tapCar("car5");
        assertEquals(0, sp.getStars());
        assertEquals(0, sp.getCarPrice("car5"));
        assertEquals("car1", sp.getSelectedCarName());
        assertEquals("0", text(shop, R.id.tv_starts));
        assertEquals("SELECT", text(shop, R.id.tv_car5_price));
        assertEquals(R.drawable.bg_car_price, backgroundOf(shop.findViewById(R.id.car5_label)));

        // A second tap on an owned car selects it, and car1 drops back to SELECT.
        tapCar("car5");
        assertEquals("car5", sp.getSelectedCarName());
        assertEquals("SELECTED", text(shop, R.id.tv_car5_price));
        assertEquals("SELECT", text(shop, R.id.tv_car1_price));

        tap(shop, "CONTINUE");
        assertEquals("car5 Selected", ShadowToast.getTextOfLatestToast());
        assertTrue(shop.isFinishing());
        // Pausing and resuming make Home read the settings again, so it shows 0 stars and car5's
        // image, car10.
        home.pause().resume();
        assertEquals("0", text(home.get(), R.id.tv_stars));
        assertEquals(R.drawable.car10, imageOf(home.get(), R.id.btn_car));
        // A race built directly shows car5's hero view and uses it as the hero.
        Way2Activity race = Robolectric.buildActivity(Way2Activity.class).setup().get();
        assertEquals(View.VISIBLE, race.findViewById(R.id.car_hero5).getVisibility());
        assertEquals(race.findViewById(R.id.car_hero5), race.hero);
    }

    @Test
    public void tooFewStarsChangeNothing() {
        // 499 is one short of car2's price of 500.
        sp.setStars(499);
        tapCar("car2");
        assertEquals("not enough stars", ShadowToast.getTextOfLatestToast());
        assertEquals(499, sp.getStars());
        assertEquals(500, sp.getCarPrice("car2"));
        assertEquals("500", text(shop, R.id.tv_car2_price));
    }

    @Test
    public void cancelRestoresTheCarSelectedOnEntry() {
        tapCar("car5");
        tapCar("car5");
        // Cancel puts back car1, the car selected when the shop opened, even though car5 was
        // selected since.
        tap(shop, "CANCEL");
        assertEquals("car1", sp.getSelectedCarName());
        assertTrue(shop.isFinishing());
    }

    @Test
    public void shareOffersTheStoreLink() {
        tap(shop, "SHARE");
        assertShared(shop);
    }
}
