/*
 * Gives the game static hooks for local pushes and server messages. init creates the pending list
 * and must run before the local-push calls, which throw NullPointerException on the null list
 * until then and after purge. The game queues (text, fire time) entries with addLocalPush and sets
 * the build/combat switches. startLocalPushService then sends the entries that are still in the
 * future to LocalNotificationService through getStartLocalPushIntent. createAlertDialog and
 * generateNotification show a message right away, with an action that opens either the game or a
 * URL. purge releases the native side on the GL thread and drops the list.
 */
package com.minelor.spartanwar.utils.notification;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Html;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.tuple.Tuple;
import com.minelor.spartanwar.utils.tuple.TwoTuple;
import com.melrevik.bravedynasty.R;

import java.util.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class NotificationUtils 
{
	private static final String TAG    = "NotificationUtils";
	private static final boolean DEBUG  = true;

	private native static void initJNI();
	
	native static void releaseJNI();

	//for local push now
	private static ArrayList localPushList = null;	
	
	public static void init(){
		localPushList = new ArrayList();
		
		initJNI();
	}
	
	public static void cancelAllLocalPush()
	{
		if (DEBUG)
		{
			DebugUtil.LogInfo(TAG, "cancelAllLocalPush");
		}		
		
		// Empties only the pending list; a running service keeps the schedule it was already
		// given.
		localPushList.clear();		
	}
	
	public static void addLocalPush(String content, long fireTime)
	{
		if (DEBUG)
		{
			DebugUtil.LogInfo(TAG, String.format("addLocalPush, content: %s, currentTiem: %s, fireTime: %s"
												, content 
												, new Date(System.currentTimeMillis()).toLocaleString()
												, new Date(fireTime).toLocaleString()));
		}		
		
		// Duplicates and past times are kept here; getStartLocalPushIntent drops past ones.
		localPushList.add(Tuple.tuple(content, Long.valueOf(fireTime)));
	}	
	public static void setLocalPushSwitch(String pushType, boolean on)
	{
		if (DEBUG)
		{
			DebugUtil.LogInfo(TAG, String.format("setLocalPushSwitch, type: %s, enabled: %s", pushType, on));
		}		
		// Any type other than the two known keys is ignored without saving.
		if (pushType.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD))
		{
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, on);
		}
		else
		if (pushType.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT))
		{
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, on);
		}		
	}	
	
	public static void startLocalPushService()
	{
		Intent service = getStartLocalPushIntent();
		// A null intent means nothing to send, so a service already running keeps its earlier
		// schedule.
		if (null != service){
			GameActivity.instance.startService(service);
			if (DEBUG)
			{
				DebugUtil.LogInfo(TAG, "startLocalPushService ok");
			}
		}else{
			if (DEBUG)
			{
				DebugUtil.LogInfo(TAG, "startLocalPushService fail");
			}			
		}
	}
	public static Intent getStartLocalPushIntent(){
		Intent intent = null;
		// The do/while(false) lets each failed check break out and return the null intent.
		do
		{
			if (localPushList.isEmpty())
			{
				break;
			}
			
			// Returns null only when both switches are off; entries carry no type, so one switch
			// on sends every entry.
			if (!DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, false)
				&& !DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, false))
			{
				break ;
			}
			
			// Read once so both passes use the same cutoff; a second read could count an entry in
			// one pass and miss it in the other, leaving a null slot or overrunning the arrays.
			long currentTime = System.currentTimeMillis();
			int count = 0;
			for (Iterator iter = localPushList.iterator(); iter.hasNext(); ) {
				final TwoTuple<String, Long> push = (TwoTuple<String, Long>)iter.next();	
	
				// Keeps entries at or after now, e.g. now 10000 with entries at 5000, 10000 and
				// 20000 gives count 2.
				if (push.second.longValue() >= currentTime)
				{
					++count;
				}
			}
			if (count == 0)
			{
				break;
			}
			
			String [] notificationContents = new String[count];
			long [] notificationTimes = new long[count];
			
			int i = 0;
			for (Iterator iter = localPushList.iterator(); iter.hasNext(); ) {
				final TwoTuple<String, Long> push = (TwoTuple<String, Long>)iter.next();	
	
				if (push.second.longValue() >= currentTime)
				{
	
					// Copies in list order without sorting; the service does not need sorted times
					// because it finds the maximum itself.
					notificationContents[i] = push.first;
					notificationTimes[i] = push.second;
					++i;
				}			
			}	
			if (DEBUG)
			{
				DebugUtil.LogInfo(TAG, "getStartLocalPushIntent count = " + count);
			}
			// GameActivity.instance must be non-null here, as it is the context for the intent.
			intent = new Intent(GameActivity.instance, LocalNotificationService.class);
			intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, notificationContents);
			intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, notificationTimes);			
		}
		while(false);
		
		return intent;
	}
	
	public static void stopLocalPushService()
	{

		((NotificationManager) GameActivity.instance.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// cancelAll above also removes notifications posted by generateNotification, and stopping
		// the service runs its onDestroy, which cancels the pending timer tasks.
		Intent service = new Intent(GameActivity.instance, LocalNotificationService.class);	
		GameActivity.instance.stopService(service);
		if (DEBUG)
		{
			DebugUtil.LogInfo(TAG, "stopLocalPushService");
		}
	}
	
	public static AlertDialog createAlertDialog(final Context context, String msg, final String url)
	{
		// The message is parsed as HTML, and setCancelable(false) leaves the buttons as the only
		// way to close the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
										.setMessage(Html.fromHtml(msg))
										.setCancelable(false);
				
		// With a blank url, OK relaunches the game only when no GameActivity.instance exists, and there
		// is no negative button.
		if (url == null || url.trim().length() == 0)
		{
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which){
					if (GameActivity.instance == null)
					{
						Intent intent = new Intent(context, GameActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						try
						{
							context.startActivity(intent);
						}
						catch (Exception e) 
						{
							if (DEBUG)
							{
								DebugUtil.LogException(TAG, e);
							}
						}					
					}
				}
			});
		}
		else
		{
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which){
					// Opens the URL with any app that handles ACTION_VIEW; when none can, the
					// exception is caught and only logged in debug builds.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try
					{
						context.startActivity(intent);
					}
					catch (Exception e) 
					{
						if (DEBUG)
						{
							DebugUtil.LogException(TAG, e);
						}
					}
				}
			})
			.setNegativeButton(R.string.no, null);
		}
		
		return builder.create();
	}
	
	@SuppressLint("NewApi")
	public static void generateNotification(Context context, String msg, String url)
	{
		if (DEBUG)
		{
			DebugUtil.LogInfo(TAG, "generateNotification  msg:"+msg+" ;url:"+url);
		}		
		// The passed context supplies the icon, so no running GameActivity is needed.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

		long when = System.currentTimeMillis();  
		// The message is parsed as HTML, the same way the dialog parses it.
		CharSequence contentText = Html.fromHtml(msg);	
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence contentTitle = context.getString(R.string.app_name);
		
		Notification.Builder builder = new Notification.Builder(context);			
		Notification notification = builder
			.setAutoCancel(true)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setContentIntent(getPendingIntent(context, url))
			.setSmallIcon(R.drawable.icon)
			.setWhen(when)
			.setOngoing(false)
			.setLargeIcon(bitmap)
			.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
			.setLights(Color.RED, 1000, 500)
			.getNotification();
				
		// The id comes from uptime in milliseconds cast to int, so separate calls usually do not
		// replace each other; two calls in the same millisecond share an id, and the cast wraps on
		// long uptimes.
		notificationManager.notify((int) SystemClock.elapsedRealtime(), notification);
	}
	
	private static PendingIntent getPendingIntent(Context context, String url) 
	{
		Intent intent = null;
		
		if (url == null || url.trim().length() == 0)
		{
			intent = new Intent(context, GameActivity.class);
			// Without a running GameActivity.instance, NEW_TASK is needed to start the activity from a
			// non-activity context. Otherwise the existing instance is brought to the top.
			intent.setFlags(GameActivity.instance == null ? Intent.FLAG_ACTIVITY_NEW_TASK : (Intent.FLAG_ACTIVITY_CLEAR_TOP
																						| Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
		else
		{
			// With a URL the tap opens it through ACTION_VIEW instead of the game.
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(url);
			intent.setData(uri);
		}

		return PendingIntent.getActivity(context, 0, intent, 0);
	}
	public static void purge()
	{
		// release the native side on the GL thread
		GameActivity.instance.glSurfaceView.queueEvent(
				new Runnable() {					
					@Override
					public void run() {
						// Runs on the GL thread queued by queueEvent.
						releaseJNI();
					}
				}
		);
		
		if(localPushList.size() > 0)				
			localPushList.clear();	
		// After this, the local-push calls need init again before they work.
		localPushList = null;	
	}
}
