// Stand-in for the ad library's MobileAds, which no registry here serves: an ad service is not
// rebuilt, so this only lets the game's calls run. No ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
