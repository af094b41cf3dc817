// Stand-in for the ad library's AdListener: the callbacks the game overrides. The stand-in ads
// never load, so nothing calls them.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }
}
