/*
 * Relays the outcome of a Pinterest pin-creation request to Unity. On success, the string form of
 * the response data goes to PinterestObject.OnCreatePinCallback, and failures are sent to the same
 * method.
 */
package com.gartenia.home.AndroidInterface;

import android.util.Log;

import com.pinterest.android.pdk.PDKCallback;
import com.pinterest.android.pdk.PDKException;
import com.pinterest.android.pdk.PDKResponse;
import com.unity3d.player.UnityPlayer;

final class CreatePinCallback extends PDKCallback {
    @Override public void onSuccess(PDKResponse response) {
        Log.w("Pinterest", "Create Pin Success: " + response.getData().toString());
        UnityPlayer.UnitySendMessage("PinterestObject", "OnCreatePinCallback", response.getData().toString());
    }

    /**
     * Failures share the success message name, so only the "DSHomeMessageError: " prefix lets the
     * Unity side tell an error from pin data.
     */
    @Override public void onFailure(PDKException exception) {
        Log.w("Pinterest", "Create Pin Failed: " + exception.getDetailMessage());
        UnityPlayer.UnitySendMessage("PinterestObject", "OnCreatePinCallback", "DSHomeMessageError: " + exception.getDetailMessage());
    }
}
