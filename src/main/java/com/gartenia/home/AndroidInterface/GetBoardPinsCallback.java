/*
 * Relays the pins listed for a Pinterest board to Unity. On success, the string form of the
 * response data goes to PinterestObject.OnGetBoardPinsCallback, and errors are sent to the same
 * method.
 */
package com.gartenia.home.AndroidInterface;

import android.util.Log;

import com.pinterest.android.pdk.PDKCallback;
import com.pinterest.android.pdk.PDKException;
import com.pinterest.android.pdk.PDKResponse;
import com.unity3d.player.UnityPlayer;

final class GetBoardPinsCallback extends PDKCallback {
    @Override public void onSuccess(PDKResponse response) {
        // The success payload is the raw string form of response.getData() with no prefix, and the
        // same text is logged first under the "Pinterest" tag.
        Log.w("Pinterest", "GetBoardPins: " + response.getData().toString());
        UnityPlayer.UnitySendMessage("PinterestObject", "OnGetBoardPinsCallback", response.getData().toString());
    }

    /**
     * Failures are reported through OnGetBoardPinsCallback, with the error prefix.
     */
    @Override public void onFailure(PDKException exception) {
        Log.w("Pinterest", "GetBoardPinsFail: " + exception.getDetailMessage());
        UnityPlayer.UnitySendMessage("PinterestObject", "OnGetBoardPinsCallback", "DSHomeMessageError: " + exception.getDetailMessage());
    }
}
