/*
 * Reads SettingsPreferences on fresh storage: first the defaults for date, car and music, then the
 * image for each car name and the fallback for an unknown name.
 */
package game.racing.carrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {
    private final SettingsPreferences sp = new SettingsPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void beforeFirstUseTheDateCarAndMusicHaveTheirDefaults() {
        assertEquals("first-use", sp.getAppLastUseDate());
        assertEquals("car1", sp.getSelectedCarName());
        assertTrue(sp.isMusicEnabled());
    }

    @Test
    public void eachCarHasItsImageAndAnUnknownNameFallsBackToCar1s() {
        int[] images = {R.drawable.car7_h, R.drawable.car4_h, R.drawable.car8, R.drawable.car3_h,
                R.drawable.car10, R.drawable.car_police, R.drawable.car18, R.drawable.car15};
        // Cars 1 to 8 map to the images in order, for example car1 to car7_h and car5 to car10.
        for (int car = 1; car <= 8; car++) {
            sp.setSelectedCarName("car" + car);
            assertEquals(images[car - 1], sp.getSelectedCarImageId());
        }
        // car9 has no image of its own and falls back to car1's image.
        sp.setSelectedCarName("car9");
        assertEquals(R.drawable.car7_h, sp.getSelectedCarImageId());
    }
}
