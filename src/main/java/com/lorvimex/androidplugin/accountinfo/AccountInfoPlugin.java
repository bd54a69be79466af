/*
 * Static entry points for Unity that forward calls to one shared AccountInfoController on the
 * activity's UI thread. The constructor must run first, because it captures
 * UnityPlayer.currentActivity and creates the controller that every static method uses. isDebug
 * starts true and adds a toast after each forwarded call.
 */
package com.lorvimex.androidplugin.accountinfo;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class AccountInfoPlugin {
    /**
     * Static, so each new instance replaces the activity and controller for all callers.
     */
    private static Activity activity;
    private static boolean isDebug = true;
    private static AccountInfoController accountInfoController;

    public AccountInfoPlugin() {
        activity = UnityPlayer.currentActivity;
        accountInfoController = new AccountInfoController(activity);
    }

    /**
     * Any nonzero value enables debug and shows a toast; 0 disables it silently.
     */
    public static void SetDebug(final int val) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (val == 0) {
                    isDebug = false;
                } else {
                    isDebug = true;

                    Toast.makeText(activity, "[AccountInfoPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void setAccountCallbackListener(final IAccountCallback iAccountCallback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                accountInfoController.setEmailAccountCallbackListener(iAccountCallback);
                if (isDebug) {
                    Toast.makeText(activity, "[DeviceInfoPlugin] setAccountCallbackListener", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * getEmail runs on the UI thread, so the callback fires there, before the debug toast.
     */
    public static void getAccount() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                accountInfoController.getEmail();
                if (isDebug) {
                    Toast.makeText(activity, "[DeviceInfoPlugin] getAccount", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
