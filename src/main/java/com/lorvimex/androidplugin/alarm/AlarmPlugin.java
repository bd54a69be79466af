/*
 * Static entry points for Unity that forward alarm requests to one shared AlarmController, each on
 * the activity's UI thread. The constructor must run before any static call, because it sets both
 * the activity and the controller. init must then run before scheduling, cancelling, stopping or
 * playing, since the controller sets its context and AlarmManager only there. requestCode comes
 * last in these signatures and is moved first when forwarded.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class AlarmPlugin {
    private static Activity activity;
    /**
     * Starts true and controls only the toasts here. It is never passed to the controller's own
     * debug flag.
     */
    private static boolean isDebug = true;
    /**
     * Static, so each new AlarmPlugin replaces the activity and controller for all callers.
     */
    private static AlarmController alarmController;

    public AlarmPlugin() {
        activity = UnityPlayer.currentActivity;
        alarmController = new AlarmController(activity);
    }

    /**
     * Any nonzero value enables the toasts; 0 disables them without a toast.
     */
    public static void SetDebug(final int val) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (val == 0) {
                    isDebug = false;
                } else {
                    isDebug = true;

                    Toast.makeText(activity, "[AlarmPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Must complete before the scheduling calls below. Calls queued later on the same UI thread
     * run after it.
     */
    public static void init() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                alarmController.init();
                if (isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] init ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * hour and minute are local wall-clock time, clamped by the controller; a time already passed
     * today fires tomorrow.
     */
    public static void setOneTimeAlarm(final int hour,final int minute,final String alarmTitle,final String alarmMessage,final String alarmTickerMessage,final int requestCode){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                alarmController.setOneTimeAlarm(requestCode,hour,minute,alarmTitle,alarmMessage,alarmTickerMessage);
                if (isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] oneTimeTimer ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void setRepeatingAlarm(final int hour,final int minute,final String alarmTitle,final String alarmMessage,final String alarmTickerMessage,final int requestCode){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                alarmController.setRepeatingAlarm(requestCode,hour,minute,alarmTitle,alarmMessage,alarmTickerMessage);
                if (isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] setRepeatingAlarm ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * repeatDelay is the repeat interval in milliseconds.
     */
    public static void setRepeatingAlarmWithInterval(final int hour,final int minute,final int repeatDelay,final String alarmTitle,final String alarmMessage,final String alarmTickerMessage,final int requestCode){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                alarmController.setRepeatingAlarmWithInterval(requestCode,hour,minute,repeatDelay,alarmTitle,alarmMessage,alarmTickerMessage);
                if (isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] setRepeatingAlarmWithInterval ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * second is the first delay from now, clamped to 0..60. repeatDelay is the repeat interval in
     * milliseconds.
     */
    public static void setQuickRepeatingAlarmWithInterval(final int second,final int repeatDelay,final String alarmTitle,final String alarmMessage,final String alarmTickerMessage,final int requestCode){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                alarmController.setQuickRepeatingAlarmWithInterval(requestCode,second,repeatDelay,alarmTitle,alarmMessage,alarmTickerMessage);
                if (isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] setQuickRepeatingAlarmWithInterval ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * requestCode must equal the one used when the alarm was scheduled.
     */
    public static void cancelAlarm(final int requestCode){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                alarmController.cancelAlarm(requestCode);
                if (isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] cancelAlarm ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stops AlarmService and removes the ongoing notification with id 301.
     */
    public static void stopAlarm(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                alarmController.stopAlarm();
                if (isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] stopAlarm ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Starts AlarmService immediately, without posting a notification.
     */
    public static void playAlarm(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                alarmController.playAlarm();
                if (isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] playAlarm ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
