/*
 * Relays the user's Pinterest board list to Unity. On success, the string form of the response
 * data goes to PinterestObject.OnGetMyBoardsCallback, and failures are sent to the same method.
 */
package com.gartenia.home.AndroidInterface;

import android.util.Log;

import com.pinterest.android.pdk.PDKCallback;
import com.pinterest.android.pdk.PDKException;
import com.pinterest.android.pdk.PDKResponse;
import com.unity3d.player.UnityPlayer;

final class GetBoardsCallback extends PDKCallback {
    @Override public void onSuccess(PDKResponse response) {
        Log.w("Pinterest", "Get Boards: " + response.getData().toString());
        UnityPlayer.UnitySendMessage("PinterestObject", "OnGetMyBoardsCallback", response.getData().toString());
    }

    @Override public void onFailure(PDKException exception) {
        // Failures share the success message name, so only the "DSHomeMessageError: " prefix lets
        // the Unity side tell an error from board data.
        Log.w("Pinterest", "Get Boards: " + exception.getDetailMessage());
        UnityPlayer.UnitySendMessage("PinterestObject", "OnGetMyBoardsCallback", "DSHomeMessageError: " + exception.getDetailMessage());
    }
}
