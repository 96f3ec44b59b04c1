/*
 * Application subclass that runs once per process, before any activity, service or receiver. It
 * publishes the application context through a static getter. It tries to turn off the StrictMode
 * file-URI check by reflection. On Oreo and later it registers the notification channel that the
 * listener service posts to, and on termination it stops the listener service.
 */
package com.obtenia.httplistenerfortasker;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.lang.reflect.Method;

public class App extends Application {

	private static String logTag = "_App";
	
	/**
	 * Set in onCreate and null until the Application has been created, so callers of getAppContext
	 * depend on that ordering.
	 */
	private static Context appContext=null;
	
	public static Context getAppContext()
	{
		return appContext;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		App.appContext = getApplicationContext();

		// disable the strict mode check on exposing file uris
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				// The method is looked up by name through reflection, so any lookup or invocation
				// failure is caught and only logged.
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				HttpListenerUtil.logVerbose(logTag,"Unable to disable strict mode for file uri exposure");
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.notificationChannelName);
			String channelDesc = getString(R.string.notificationChannelDesc);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// HttpListenerService passes this same channel id to NotificationCompat.Builder, so
			// both strings must stay equal. Creating a channel that already exists does not
			// duplicate it, so this can run on every process start.
			NotificationChannel channel = new NotificationChannel("UdpListenerForTaskerErrors", channelName, importance);
			channel.setDescription(channelDesc);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	@Override
	public void onTerminate() {
		HttpListenerUtil.logVerbose(logTag, "app being terminated");
		HttpListenerUtil.stopListenerService();
		super.onTerminate();
	}
	
}
