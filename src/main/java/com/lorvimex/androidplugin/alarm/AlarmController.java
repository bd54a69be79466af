/*
 * Schedules notifications through AlarmManager. Each set method builds a Notification, packs it
 * into a broadcast intent for AlarmManagerBroadcastReceiver with id 301, and registers a
 * PendingIntent keyed by requestCode. The receiver later posts that notification and starts
 * AlarmService. init must be called before any schedule, cancel, stop or play call, because it
 * sets context and am. stopAlarm stops the service and removes notification 301.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.lorvimex.androidplugin.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmController {
    private Activity activity;

    private Context context;
    /**
     * Goes up by one for each notification built and is shown as that notification's number. It is
     * never reset, so it counts across all alarms made by this controller.
     */
    private int numMessages = 0;
    private ArrayList<PendingIntent> pendingIntentlist = new ArrayList<PendingIntent>();
    private ArrayList<Integer> requestCodeCollection = new ArrayList<Integer>();
    private AlarmManager am;
    private String sharePrefName = "alarm_AUP";
    private String sharePrefKey = "alarm_key_AUP";
    private boolean isDebug = false;
    private AudioManager audioManager;
    private Utils utils;

    public AlarmController(Activity activity) {
        this.activity = activity;
    }

    public void SetDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public void init() {
        context=activity.getApplicationContext();
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (audioManager == null) {
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * The notification is ongoing and not auto-cancelled, so it stays until it is cancelled by id.
     * The icon and sound are looked up by name in the host package, and getIdentifier yields 0
     * when one is missing.
     */
    public Notification createNotificationSimple(String title, String content, String tickMessage,boolean enableVibration,boolean enableDefaultSound) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(activity);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setTicker(tickMessage);
        Resources res = activity.getResources();
        int idIcon = res.getIdentifier("ic_launcher", "drawable", activity.getPackageName());
        int idSound = res.getIdentifier("alert", "raw", activity.getPackageName());
        mBuilder.setSmallIcon(idIcon);
        ++numMessages;
        mBuilder.setNumber(numMessages);
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        if(enableVibration){
            // Waits 1 s, then vibrates 1 s, pauses 1 s, vibrates 1 s and pauses 1 s.
            mBuilder.setVibrate(new long[]{1000,1000,1000,1000,1000});
        }
        // Red light, 3000 ms on and 3000 ms off.
        mBuilder.setLights(Color.RED,3000,3000);
        if (enableDefaultSound) {
            mBuilder.setSound(Uri.parse("android.resource://" + activity.getPackageName() + "/" + idSound));
        }

        // A tap reopens the host activity class with extra isOpenByNotification=1. With request
        // code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent whose extras
        // are replaced.
        Intent onClickIntent = new Intent(activity, activity.getClass());
        onClickIntent.putExtra("isOpenByNotification", 1);
        onClickIntent.setAction("com.lorvimex.androidplugin.MainActivity");
        onClickIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent onClickPendingIntent =
                PendingIntent.getActivity(activity, 0,
                        onClickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(onClickPendingIntent);

        return mBuilder.build();      //Build notification
    }

    public void setOneTimeAlarm(int requestCode,int hour,int minutes,String title,String content,String tickerMessage) {
        Notification notification = createNotificationSimple(title,content,tickerMessage,false,false);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra("onetime", Boolean.TRUE);
        intent.putExtra("alarmNotificationId", 301);
        intent.putExtra("alarmNotification", notification);
        intent.putExtra("alarmNotificationDebug",isDebug);
        // The requestCode tells alarms apart. With flags 0, an existing PendingIntent for this
        // requestCode is reused with its earlier extras, and scheduling it again replaces its
        // previous trigger time.
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);

        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarTomorrow = Calendar.getInstance();
        calendarTomorrow.setTimeInMillis(System.currentTimeMillis());

        // Negative hours become 1, hours of 24 or more become 24, and minutes of 60 or more roll
        // to :00 of the next hour. For example, 10:75 becomes 11:00.
        if (hour < 0) hour = 1;
        if (minutes < 0) minutes = 0;
        if (hour >= 24) hour = 24;
        if (minutes >= 60) {
            minutes = 0;
            if (hour == 24) hour = 1; else ++hour;
        }

        // The calendar is lenient, so hour 24 lands on midnight of the next day. Seconds and
        // milliseconds keep their current values.
        calendarTomorrow.set(Calendar.HOUR_OF_DAY, hour);
        calendarTomorrow.set(Calendar.MINUTE, minutes);

        // Now 15:00 with a target of 09:30 fires tomorrow at 09:30.
        if (calendarTomorrow.compareTo(calendarNow) <= 0) {
            //Today Set time passed, count to tomorrow
            calendarTomorrow.add(Calendar.DATE, 1);
        }
        // The time is wall-clock, and the alarm wakes the device when it fires.
        am.set(AlarmManager.RTC_WAKEUP, calendarTomorrow.getTimeInMillis(), sender);
    }

    /**
     * Same clamping and next-occurrence rule as setOneTimeAlarm, but the alarm repeats daily and
     * carries onetime false.
     */
    public void setRepeatingAlarm(int requestCode,int hour,int minutes,String title,String content,String tickerMessage) {
        Notification notification = createNotificationSimple(title,content,tickerMessage,false,false);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra("onetime", Boolean.FALSE);
        intent.putExtra("alarmNotificationId", 301);
        intent.putExtra("alarmNotification", notification);
        intent.putExtra("alarmNotificationDebug",isDebug);
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);

        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarTomorrow = Calendar.getInstance();
        calendarTomorrow.setTimeInMillis(System.currentTimeMillis());


        if (hour < 0) hour = 1;
        if (minutes < 0) minutes = 0;
        if (hour >= 24) hour = 24;
        if (minutes >= 60) {
            if (hour == 24) {
                hour = 1;
            } else {
                ++hour;
            }
            minutes = 0;
        }

        calendarTomorrow.set(Calendar.HOUR_OF_DAY, hour);
        calendarTomorrow.set(Calendar.MINUTE, minutes);

        if (calendarTomorrow.compareTo(calendarNow) <= 0) {
            //Today Set time passed, count to tomorrow
            calendarTomorrow.add(Calendar.DATE, 1);
        }

        // Inexact repeating lets the system shift each delivery.
        long interval = AlarmManager.INTERVAL_DAY;
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendarTomorrow.getTimeInMillis(), interval, sender);
    }

    /**
     * repeatDelay is passed as the repeat interval in milliseconds, with an exact repeating
     * schedule.
     */
    public void setRepeatingAlarmWithInterval(int requestCode,int hour,int minutes,int repeatDelay,String title,String content,String tickerMessage) {
        Notification notification = createNotificationSimple(title,content,tickerMessage,false,false);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra("onetime", Boolean.FALSE);
        intent.putExtra("alarmNotificationId", 301);
        intent.putExtra("alarmNotification", notification);
        intent.putExtra("alarmNotificationDebug",isDebug);
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);

        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarTomorrow = Calendar.getInstance();
        calendarTomorrow.setTimeInMillis(System.currentTimeMillis());


        if (hour < 0) hour = 1;
        if (minutes < 0) minutes = 0;
        if (hour >= 24) hour = 24;
        if (minutes >= 60) {
            if (hour == 24) {
                hour = 1;
            } else {
                ++hour;
            }
            minutes = 0;
        }

        calendarTomorrow.set(Calendar.HOUR_OF_DAY, hour);
        calendarTomorrow.set(Calendar.MINUTE, minutes);

        if (calendarTomorrow.compareTo(calendarNow) <= 0) {
            //Today Set time passed, count to tomorrow
            calendarTomorrow.add(Calendar.DATE, 1);
        }

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendarTomorrow.getTimeInMillis(), repeatDelay, sender);
    }

    /**
     * The first trigger comes `second` seconds from now, clamped to 0..60. interval is in
     * milliseconds.
     */
    public void setQuickRepeatingAlarmWithInterval(int requestCode,int second,int interval,String title,String content,String tickerMessage) {

        Notification notification = createNotificationSimple(title,content,tickerMessage,false,false);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra("onetime", Boolean.FALSE);
        intent.putExtra("alarmNotificationId", 301);
        intent.putExtra("alarmNotification", notification);
        intent.putExtra("alarmNotificationDebug",isDebug);
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);

        if (second < 0) second = 0;
        if (second >= 60) second = 60;

        // Uses the elapsed clock, which ignores wall-clock changes. For example, second 5 first
        // fires about 5000 ms after this call.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+second*1000L, interval, sender);

    }

    /**
     * Intent matching ignores extras, so this bare intent matches the scheduled one and only
     * requestCode picks which alarm is cancelled.
     */
    public void cancelAlarm(int requestCode) {
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        am.cancel(sender);

    }

    /**
     * Removes id 301, the notification id every set method passes to the receiver.
     */
    public void stopAlarm() {
        Intent stopIntent = new Intent(context, AlarmService.class);
        context.stopService(stopIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(301);
    }

    /**
     * Starts AlarmService directly, without posting any notification.
     */
    public void playAlarm(){
        Intent startIntent = new Intent(context,AlarmService.class);
        context.startService(startIntent);
    }

}
