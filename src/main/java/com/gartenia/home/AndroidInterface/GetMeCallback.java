/*
 * Relays the current Pinterest user's data to Unity. On success, the string form of the response
 * data goes to PinterestObject.OnGetMeCallback, and failures are sent to the same method.
 */
package com.gartenia.home.AndroidInterface;

import android.util.Log;

import com.pinterest.android.pdk.PDKCallback;
import com.pinterest.android.pdk.PDKException;
import com.pinterest.android.pdk.PDKResponse;
import com.unity3d.player.UnityPlayer;

final class GetMeCallback extends PDKCallback {
    @Override public void onSuccess(PDKResponse response) {
        Log.w("Pinterest", "Get Me: " + response.getData().toString());
        UnityPlayer.UnitySendMessage("PinterestObject", "OnGetMeCallback", response.getData().toString());
    }

    @Override public void onFailure(PDKException exception) {
        // Failures share the success message name, so only the "DSHomeMessageError: " prefix lets
        // the Unity side tell an error from user data.
        Log.w("Pinterest", "Get Me: " + exception.getDetailMessage());
        UnityPlayer.UnitySendMessage("PinterestObject", "OnGetMeCallback", "DSHomeMessageError: " + exception.getDetailMessage());
    }
}
