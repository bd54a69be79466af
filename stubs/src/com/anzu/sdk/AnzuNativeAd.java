// Stand-in for the Anzu in-game ads SDK (an ad service): an ad for one placement in the game's scene; a load fills it once the SDK is initialized, a show renders it once, on the main thread.
package com.anzu.sdk;

import android.os.Handler;
import android.os.Looper;

public class AnzuNativeAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AnzuNativeAdListener listener;
    private volatile boolean ready;

    public AnzuNativeAd(String placement, AnzuNativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        main.post(() -> {
            if (Anzu.appKey == null) {
                listener.onFailed("Anzu is not initialized");
            } else {
                ready = true;
                listener.onLoaded();
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        main.post(() -> {
            ready = false;
            listener.onImpression();
        });
    }
}
