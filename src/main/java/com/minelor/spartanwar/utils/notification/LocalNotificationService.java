/*
 * Runs as a started Android service that takes two parallel arrays from its start intent,
 * notification texts and epoch-millisecond times, and posts each text as a system notification
 * when its time comes. onStartCommand checks the intent with canStartNotification, replaces any
 * earlier Timer with a new daemon one, and schedules one task per entry built by getTimerTask. It
 * also records the largest time in latestTime, and the task whose time reaches it stops the
 * service. After a kill, the saved intent is redelivered and rescheduled only while the build or
 * combat switch in shared preferences is on. onDestroy cancels the timer so no task runs after the
 * service is gone.
 */
package com.minelor.spartanwar.utils.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.IBinder;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.melrevik.bravedynasty.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LocalNotificationService extends Service 
{
	private static final String TAG = "LocalNotificationService";
	private static final boolean DEBUG = true;
	
	/**
	 * Preference keys for the two push switches, checked on redelivery;
	 * NotificationUtils.setLocalPushSwitch stores under the same strings.
	 */
	public static final String KEY_IS_LOCAL_PUSH_BUILD = "BUILD";
	public static final String KEY_IS_LOCAL_PUSH_COMBAT = "COMBAT";
	public static final String KEY_IS_LOCAL_PUSH_ON_FOREGROUND = "KEY_NOTIFICATION_SERVICE_ON_FOREGROUND";
	/**
	 * Extra keys for the parallel arrays, where contents[i] is posted at times[i].
	 */
	public static final String KEY_NOTIFICATION_CONTENTS = "NOTIFICATION_CONTENTS";
	public static final String KEY_NOTIFICATION_TIMES = "NOTIFICATION_TIMES";
	
    /**
     * Largest trigger time scheduled by the latest start. The task whose time reaches this value
     * calls stopSelf.
     */
    long latestTime =0;
	/**
	 * Set in onCreate and then read from the timer thread when tasks fire.
	 */
	NotificationManager notificationManager;
	private CharSequence notifyTitle;
	private Timer notifyTaskTimer;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public void onCreate() 
	{
    	if (DEBUG)
    	{
    		DebugUtil.LogVerbose(TAG, "onCreate");
    	}

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	
		notifyTitle = getText(R.string.local_notification_title);
		
		
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	
	
		if (DEBUG)
		{
			DebugUtil.LogVerbose(TAG, "onStartCommand");
		}
    
 	
		if (!canStartNotification(intent, flags))
		{
			DebugUtil.LogWarn(TAG, "canStartNotification failed, stopSelf");
			
			// if canStartNotification->false then stop
			stopSelf();
			return START_NOT_STICKY;
		}
		
		
		
		
		String [] notificationContents = intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS);
		// Must hold at least as many entries as the contents array, because the loop indexes it by
		// the contents length.
		long [] notificationTimes = intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES);
		
		// A later start replaces the schedule of an earlier one. A daemon Timer does not keep its
		// thread alive on its own. Pending tasks die with the service in onDestroy.
		if (notifyTaskTimer != null)
		{
			notifyTaskTimer.cancel();
		}
		// Reset so the maximum covers only this start's entries, e.g. times {1000, 5000, 3000}
		// leave latestTime at 5000.
		latestTime = 0;
		notifyTaskTimer = new Timer("LocalNotificationService Timer", true);
		for (int i = 0; i < notificationContents.length; i++)
		{
		    long triggetAtTime = notificationTimes[i];
		    
		    if (latestTime <triggetAtTime){
		    	latestTime = triggetAtTime;
		    }
		    
			Date triggetAtDate = new Date(triggetAtTime);
			// Timer runs a task whose date is already past right away, and the 60-second window in
			// the task then decides whether it is still posted.
			notifyTaskTimer.schedule(getTimerTask(getId(i),notificationContents[i], triggetAtTime), triggetAtDate);
			
			if (DEBUG)
			{
				DebugUtil.LogVerbose(TAG, String.format("Scheduled Notification content: %s, will trigger at time: %s", notificationContents[i], triggetAtDate.toLocaleString()));
			}

		}		
		
		// if the service gets killed, it is restarted with the same intent
		return START_REDELIVER_INTENT;
	}	
	
	// on redelivery, only restart while a local push type is still enabled
	private boolean canStartNotification(Intent intent, int flags)
	{
		boolean canStart = true;
		// The redelivery flag is set when the system restarts the service with the intent kept by
		// START_REDELIVER_INTENT.
		if ((flags & START_FLAG_REDELIVERY) != 0)
		{
			if (DEBUG)
			{
				DebugUtil.LogWarn(TAG, "START_FLAG_REDELIVERY");
			}
			
			SharedPreferences preference = getSharedPreferences(DataUtils.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			boolean isBuild = preference.getBoolean(KEY_IS_LOCAL_PUSH_BUILD, false);
			boolean isCombat = preference.getBoolean(KEY_IS_LOCAL_PUSH_COMBAT, false);
			
			// With both switches off this is false, so onStartCommand stops the service and
			// returns START_NOT_STICKY instead of rescheduling stale entries.
			canStart = isBuild || isCombat;
		}
		
		if (canStart)
		{
			// Also rejects a null intent and missing arrays, which protects the array reads in
			// onStartCommand.
			canStart = intent != null 
						&& intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS) != null
						&& intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES) != null;
		}
		
		return canStart;
	}
	
	/**
	 * Ids run 200, 201, ... by array position, so an entry at the same position in a later start
	 * replaces the notification still showing under that id.
	 */
	private int getId(int pos){
		return 200 + pos;
	}
	
	private TimerTask getTimerTask(final int id,final String content,final long notifyTime){
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				long curTime = System.currentTimeMillis();
				if (DEBUG){
					
					DebugUtil.LogWarn(TAG, String.format("------%d---------%d  : cost: %d", curTime,notifyTime,Math.abs(curTime-notifyTime) ));
					
				}
				// Posts only within one minute of the scheduled time, e.g. a task that fires 90
				// 000 ms late after a restart is logged and skipped.
				if (Math.abs(curTime-notifyTime) <60 * 1000){
					
					if (DEBUG)
					{
						DebugUtil.LogWarn(TAG, String.format("Scheduled getTimerTask content: %s, will trigger at time: %d", content, notifyTime));
					}
					
					notificationManager.notify(id, getNotification(content, notifyTime));
					
				}else{
					if (DEBUG)
					{
						DebugUtil.LogWarn(TAG, String.format("Scheduled cancle getTimerTask content: %s, will trigger at time: %d", content, notifyTime));
					}
				}


				// Runs whether or not the notification was posted, so a skipped last entry still
				// ends the service; the entry holding the maximum time ends it.
				if (notifyTime >= latestTime){
					DebugUtil.LogWarn(TAG, "The last notification triggered, stopSelf");
					stopSelf();
				}

			}
		};
		
		return task;
	}
	

   @SuppressLint("NewApi")
	final Notification getNotification(String content,long time) 
	{
	
		// The service's own resources supply the icon, so no running GameActivity is needed.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
	
		
		Notification.Builder builder = new Notification.Builder(this);			
		// Auto-cancel removes the notification when tapped, and setWhen shows the scheduled time
		// rather than the time it was posted.
		Notification notification = builder
			.setAutoCancel(true)
			.setContentTitle(notifyTitle)
			.setContentText(content)
			.setContentIntent(getPendingIntent())
			.setSmallIcon(R.drawable.icon)	
			.setLargeIcon(bitmap)			
			.setWhen(time)
		.setOngoing(false)
		.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
		.setLights(Color.RED, 1000, 500)
			.getNotification();
				
		return notification;
	}
	
	private PendingIntent getPendingIntent() 
	{
		Intent intent = new Intent(this, GameActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing GameActivity to the front instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, which is updated in place.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}	
	
	@Override
	public void onDestroy() 
	{
	
	
		if (DEBUG)
    	{
    		DebugUtil.LogVerbose(TAG, "onDestroy");
    	}
		
		if (notifyTaskTimer != null)
		{
			notifyTaskTimer.cancel();
			// Nulling the field after cancel lets a later onStartCommand build a fresh timer,
			// since a cancelled Timer cannot schedule again.
			notifyTaskTimer.purge();
			
			notifyTaskTimer = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
	
	
		if (DEBUG)
    	{
    		DebugUtil.LogVerbose(TAG, "onStart");
    	}
		
		super.onStart(intent, startId);
	}	
}
