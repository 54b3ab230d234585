// Stand-in for Google's mobile ads SDK, which is not served here: the callbacks an AdView answers.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
