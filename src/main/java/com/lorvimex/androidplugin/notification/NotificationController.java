/*
 * Builds notifications and either posts them at once through NotificationManager or schedules them
 * as delayed broadcasts to NotificationPublisher through AlarmManager. Every immediate post uses
 * the notificationId field, so a new post replaces whatever this controller last showed, while
 * numMessages grows with each notification built. Scheduled broadcasts are tracked in
 * pendingIntentlist, newest last. They can be cancelled by request code, last-in first-out, or all
 * at once. Tapping a notification built here relaunches an activity with the isOpenByNotification
 * extra set to 1, which GetExtra reads back when that activity starts.
 */
package com.lorvimex.androidplugin.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lorvimex.androidplugin.R;
import com.lorvimex.androidplugin.main.MainActivity;
import com.lorvimex.androidplugin.utils.Utils;

import java.util.ArrayList;

public class NotificationController 
{
	private NotificationManager myNotificationManager;
	/**
	 * Shared id for every immediate post, so each notify call replaces this controller's previous
	 * notification instead of adding another.
	 */
	private int notificationId = 112;
	/**
	 * Incremented before use by each builder, so the first notification built shows 1 and the next
	 * shows 2. It is never reset.
	 */
	private int numMessages = 0;
	
	private Activity activity;
	private AlarmManager alarmManager;
	private Utils utils;
	
	/**
	 * Scheduled broadcast PendingIntents in scheduling order. cancelPrevScheduledNotification
	 * takes from the end, so the order matters.
	 */
	private ArrayList<PendingIntent> pendingIntentlist = new ArrayList<PendingIntent>();
	private ArrayList<Integer>    requestCodeCollection = new ArrayList<Integer>();
	
	// share pref
	private String sharePrefName = "notif_AUP";
	private String sharePrefKey  = "notif_key_AUP";
	
	public NotificationController(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * PendingIntents match on requestCode and intent target, not extras. Scheduling again with the
	 * same code therefore returns the same PendingIntent with its extras replaced, and the new
	 * alarm replaces the old one. The list then holds that PendingIntent once, as its newest entry.
	 */
	public void scheduleNotification(int requestCode, Notification notification, int delay, int isDebug)
	{
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		// The id extra is always 101, whatever requestCode is passed; requestCode only tells the
		// PendingIntents apart.
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 101);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
		notificationIntent.putExtra(NotificationPublisher.IS_DEBUG, isDebug);
		// pending intent to send an alarm
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// when to fire the alarm
		long futureInMillis = SystemClock.elapsedRealtime() + delay;
		// schedule the notification with alarm manager
		if (alarmManager == null)
		{
			// The alarm service is fetched lazily and cached. Each cancel path repeats this check
			// because it may run before any schedule.
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}
		// add to list, prepare for cancel the scheduled notification
		pendingIntentlist.remove(pendingIntent);
		pendingIntentlist.add(pendingIntent);
		// ELAPSED_REALTIME_WAKEUP counts from boot, including deep sleep, and wakes the device,
		// matching the elapsedRealtime base above. For example, a delay of 2000 fires about two
		// seconds after the call. set() may be batched by the system, so the time is not exact.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
	}
	
	/**
	 * isDebug == 1 shows toasts both here and in removePendingIntent.
	 */
	public void cancelScheduledNotification(int requestCode, int isDebug)
	{
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		// An intent with only the target class and the same requestCode matches the scheduled
		// PendingIntent, so the alarm and the list entry are found without the original
		// notification. If nothing was scheduled under this code, a new PendingIntent is created
		// here and then cancelled, and the list search finds no entry.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (alarmManager == null)
		{
			alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		}
		
	    alarmManager.cancel(pendingIntent);
	    // Cancelling the PendingIntent itself, not just the alarm, means the next getBroadcast
	    // with this code builds a fresh one instead of reusing this one.
	    pendingIntent.cancel();
	    // Removal matches with PendingIntent.equals, which compares the underlying target, so the
	    // object rebuilt above equals the one stored at scheduling time.
	    removePendingIntent(pendingIntent, isDebug);
	    
	    if (isDebug == 1)
	    {
	    	Toast.makeText(activity, "[NotificationController]: PendingIntent canceled successfully", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Builds without posting; the result goes to dispatchNotification or scheduleNotification.
	 */
	public Notification notificationSimple(int requestCode, String textTitle, String contentMsg, String notificationDesc, boolean vibrate, boolean sound)
	{
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this.activity);
		notifBuilder.setContentTitle(textTitle);
	    notifBuilder.setContentText(contentMsg);
	    notifBuilder.setTicker(notificationDesc);
	    
		// notification icon and sound
         Resources resources = this.activity.getResources();
    	 // Icon and sound are looked up by resource name at runtime; getIdentifier returns 0 when
    	 // no such resource exists in the package.
    	 int iconId     = resources.getIdentifier("ic_launcher", "drawable", this.activity.getPackageName());
    	 int soundResId = resources.getIdentifier("alert", "raw", this.activity.getPackageName());
	    
    	 notifBuilder.setSmallIcon(iconId);
    	 notifBuilder.setNumber(++numMessages);
    	 notifBuilder.setAutoCancel(true);
    	 if (vibrate)
    	 {
    		// The pattern alternates off and on times in ms, starting with a wait: wait 1000,
    		// vibrate 1000, wait 1000, vibrate 1000, wait 1000.
    		notifBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
	     }
	     // Red light, 3000 ms on and 3000 ms off, set regardless of the vibrate and sound flags.
	     notifBuilder.setLights(Color.RED, 3000, 3000);
	      
	    // sound
	    if (sound)
	    {
	    	// The URI is the android.resource scheme, then the package name, then the numeric id
	    	// of the raw resource named alert.
	    	Uri soundUri = Uri.parse("android.resource://" + this.activity.getPackageName()+"/"+ soundResId);
	    	notifBuilder.setSound(soundUri);
	    }
	        
	    // open this activity when the notification is tapped
	    Intent moreInfoIntent = new Intent(this.activity, this.activity.getClass());
	    // GetExtra reads this extra when the relaunched activity starts. The target class comes
	    // from the calling activity, whereas the other builders name MainActivity directly.
	    moreInfoIntent.putExtra("isOpenByNotification", 1);
	    moreInfoIntent.setAction("com.lorvimex.androidplugin.MainActivity");
	    // NEW_TASK together with CLEAR_TASK clears the existing task and starts the activity
	    // fresh, so it passes through onCreate, where the extra is read.
	    moreInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    
	    // requestCode keeps this tap intent separate per code. The other builders use 0, so their
	    // tap intents share one PendingIntent whose extras FLAG_UPDATE_CURRENT overwrites each
	    // time.
	    PendingIntent pendingIntent = PendingIntent.getActivity(this.activity, requestCode, moreInfoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    notifBuilder.setContentIntent(pendingIntent);
		
		return notifBuilder.build();
	}
	
	public int GetExtra()
	{
		Bundle bundle = activity.getIntent().getExtras();
		// A bundle without the key still yields 0, because getInt defaults to 0. A launch from one
		// of these notifications returns 1, and other launches return 0 unless they set the same
		// key.
		if (bundle != null)
		{
			System.out.println("[NotificationController] check message: " + bundle.getInt("isOpenByNotification"));
			return bundle.getInt("isOpenByNotification");
		}
		else
		{
			System.out.println("[NotificationController] no extras message!");
			return 0;
		}
	}
	
	public Notification notificationBig(String textTitle, String contentTxt, String notificationDesc, boolean vibrate, boolean sound)
	{
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(activity);
	    notifBuilder.setContentTitle(textTitle);
	    notifBuilder.setContentText(contentTxt);
	    notifBuilder.setTicker(notificationDesc);
	    notifBuilder.setSmallIcon(R.drawable.ic_launcher);

	    // set inbox style.
	    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
	    // The three inbox lines appear only in the expanded view; the collapsed view shows the
	    // title and text set above.
	    inboxStyle.setBigContentTitle("More Details:");
	    String[] lines = new String[3];
	    	
	    lines[0] = new String("1) message1");
	    lines[1] = new String("2) message2");
	    lines[2] = new String("3) message3");
	    	
	    for(int i=0; i < 3; ++i) 
	    {
	    	inboxStyle.addLine(lines[i]);
	    }
	    
	    notifBuilder.setStyle(inboxStyle);
	    notifBuilder.setNumber(++numMessages);
	    notifBuilder.setAutoCancel(true);
	    
	    if (vibrate)
	    {
	    	notifBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
	    }
	    notifBuilder.setLights(Color.RED, 3000, 3000);
	    
	    if (sound)
	    {
	    	// Uses the system default notification sound instead of a bundled raw resource as
	    	// notificationSimple does.
	    	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    	notifBuilder.setSound(soundUri);
	    }
	       
	    // open MainActivity when the notification is tapped
	    Intent moreInfoIntent = new Intent(this.activity, MainActivity.class);
	    moreInfoIntent.putExtra("isOpenByNotification", 1);
	    moreInfoIntent.setAction("com.lorvimex.androidplugin.MainActivity");
	    moreInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    
	    PendingIntent pendingIntent = PendingIntent.getActivity(this.activity, 0, moreInfoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    notifBuilder.setContentIntent(pendingIntent);
		
		return notifBuilder.build();
	}
	
	public void showSimpleNotification(String textTitle, String contentTxt, String notificationDesc, boolean vibrate, boolean sound)
	{
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(activity);
	    notifBuilder.setContentTitle(textTitle);
	    notifBuilder.setContentText(contentTxt);
	    notifBuilder.setTicker(notificationDesc);
	    notifBuilder.setSmallIcon(R.drawable.ic_launcher);

	    notifBuilder.setNumber(++numMessages);
	    notifBuilder.setAutoCancel(true);
	    
	    if (vibrate)
	    {
	    	notifBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
	    }
	    
	    if (sound)
	    {
	    	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    	notifBuilder.setSound(soundUri);
	    }
	       
	    // open MainActivity when the notification is tapped
	    Intent moreInfoIntent = new Intent(this.activity, MainActivity.class);
	    moreInfoIntent.putExtra("isOpenByNotification", 1);
	    moreInfoIntent.setAction("com.lorvimex.androidplugin.MainActivity");
	    moreInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    
	    PendingIntent pendingIntent = PendingIntent.getActivity(this.activity, 0, moreInfoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    notifBuilder.setContentIntent(pendingIntent);
	    
	    myNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Posted at once under notificationId, replacing this controller's previous notification.
	    // Unlike the builders that return a Notification, this method posts it itself and sets no
	    // lights.
	    myNotificationManager.notify(notificationId, notifBuilder.build());

	}
	
	public void dispatchNotification(Notification notification)
	{
		// Posts an already built notification, such as one from notificationSimple or
		// notificationBig, at once under the shared id instead of scheduling it.
		myNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    myNotificationManager.notify(notificationId, notification);
	}
	
	public void showBigNotification()
	{
		// Same content layout as notificationBig but with fixed texts and no vibration, sound or
		// lights, and it is posted immediately under the shared id.
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(activity);
	    notifBuilder.setContentTitle("notification title");
	    notifBuilder.setContentText("notification message");
	    notifBuilder.setTicker("Notification notifier message");
	    notifBuilder.setSmallIcon(R.drawable.ic_launcher);

	    // set inbox style.
	    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
	    inboxStyle.setBigContentTitle("More Details:");
	    String[] lines = new String[3];
	    	
	    lines[0] = new String("1) message1");
	    lines[1] = new String("2) message2");
	    lines[2] = new String("3) message3");
	    	
	    for(int i=0; i < 3; ++i) 
	    {
	    	inboxStyle.addLine(lines[i]);
	    }
	    
	    notifBuilder.setStyle(inboxStyle);
	    notifBuilder.setNumber(++numMessages);
	    notifBuilder.setAutoCancel(true);
	
	    Intent targetIntent = new Intent(this.activity, MainActivity.class);
	    targetIntent.putExtra("isOpenByNotification", 1);
	    targetIntent.setAction("com.lorvimex.androidplugin.MainActivity");
	    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    
	    PendingIntent pendingIntent = PendingIntent.getActivity(this.activity, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    notifBuilder.setContentIntent(pendingIntent);
	    myNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    myNotificationManager.notify(notificationId, notifBuilder.build());
	}
	
	
	   private void removePendingIntent(PendingIntent pendingIntent, int isDebug)
	   {
		   int len = pendingIntentlist.size();
		   if (isDebug == 1)
		   {
		       Toast.makeText(activity, "[NotificationController]: removing PendingIntent on pending intent list", Toast.LENGTH_SHORT).show();
		   }
		   
		   for (int i = 0; i < len; ++i)
		   {
			   if (pendingIntent.equals(pendingIntentlist.get(i)))
			   {
				   pendingIntentlist.remove(i);
				   if (isDebug == 1)
				   {
					   Toast.makeText(activity, "[NotificationController]: PendingIntent on pending intent list has been removed", Toast.LENGTH_SHORT).show();
				   }
				   // Stops at the first match. The break also matters because remove shifts later
				   // entries down while len keeps the old size, so continuing could read past the
				   // end.
				   break;
			   }
		   }
	   }
	   
	   public void cancelPrevScheduledNotification(boolean isDebug)
	   {
		   NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		   
		   // The list and alarms are touched only when the notification service is available; that
		   // manager plays no part in the cancel itself.
		   if (notificationManager != null)
		   {
			   // cancel the last scheduled notification and remove the last notification obj from the list
			   int index = pendingIntentlist.size();
			   if (index > 0)
			   {
				   // Takes the last entry, which is the most recently scheduled code. Example:
				   // scheduling codes 5, 7 and then 5 again leaves the list as [7, 5], so this
				   // cancels code 5 and keeps 7.
				   PendingIntent pendingIntent = pendingIntentlist.get(--index);
				   if (alarmManager == null)
				   {
					   alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
				   }
				   // cancel the alarm and the pending intent
				   alarmManager.cancel(pendingIntent);
				   pendingIntent.cancel();
				   pendingIntentlist.remove(index);
				   if (isDebug)
				   {
					   Toast.makeText(activity, "[NotificationController]: cancel prev notification", Toast.LENGTH_SHORT).show();
				   }
			   }
			   else // there's no notification in the list
			   {
				   if (isDebug)
				   {
				       Toast.makeText(activity, "[NotificationController]: there's no prev notification", Toast.LENGTH_SHORT).show();
				   }
			   }
		   }
	   }
	   
	   public void clearAllScheduledNotification(boolean isDebug)
	   {
		   int len = pendingIntentlist.size();
		   
		   if (isDebug)
		   {
		       Toast.makeText(activity, "[NotificationController]: preparing to clear All ScheduledNotification len " + len, Toast.LENGTH_SHORT).show();
		   }
		   
		   for (int i = 0; i < len; ++i)
		   {
			   PendingIntent pendingIntent = pendingIntentlist.get(i);
			   if (alarmManager == null)
			   {
				   alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			   }
			   // Only pending alarms are cancelled; notifications already on screen are not
			   // removed.
			   alarmManager.cancel(pendingIntent);
			   pendingIntent.cancel();
			   if (isDebug)
			   {
				   Toast.makeText(activity, "[NotificationController]: clearAllScheduledNotification", Toast.LENGTH_SHORT).show();
			   }
		   }
		   
		   // The list is cleared once, after the loop, because removing entries inside it would
		   // shift indices under a loop bounded by the old len.
		   pendingIntentlist.clear();
	   }
}
