// Stand-in for Unity LevelPlay's interstitial ad unit (an ad service): a load fills it once LevelPlay's init has succeeded, unless the ad unit id is empty (else it fails); a show displays it and the user closes it, on the main thread.
package com.unity3d.mediation.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LevelPlayInterstitialAd {
    protected final Handler main = new Handler(Looper.getMainLooper());
    protected final LevelPlayAdInfo info;
    private LevelPlayInterstitialAdListener listener;
    protected volatile boolean ready;
    /** The placements shown, in order, for every ad unit. */
    public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

    public LevelPlayInterstitialAd(String adUnitId) {
        info = new LevelPlayAdInfo(adUnitId);
    }

    public void setListener(LevelPlayInterstitialAdListener adListener) {
        listener = adListener;
    }

    public void loadAd() {
        main.post(() -> {
            if (!LevelPlay.initialized) {
                listener.onAdLoadFailed(new LevelPlayAdError("LevelPlay is not initialized"));
            } else if (info.adUnitId.isEmpty()) {
                listener.onAdLoadFailed(new LevelPlayAdError("No ad unit"));
            } else {
                ready = true;
                listener.onAdLoaded(info);
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd(Activity activity, String placementName) {
        shown.add(placementName);
        main.post(() -> {
            if (!ready) {
                listener.onAdDisplayFailed(new LevelPlayAdError("Not ready"), info);
                return;
            }
            ready = false;
            watched();
            listener.onAdClosed(info);
        });
    }

    /** The user watched the ad to its end. */
    protected void watched() {
    }
}
