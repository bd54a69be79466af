// Stand-in for the Anzu in-game ads SDK (an ad service): the native ad callbacks.
package com.anzu.sdk;

public interface AnzuNativeAdListener {
    void onLoaded();

    void onFailed(String message);

    void onImpression();
}
