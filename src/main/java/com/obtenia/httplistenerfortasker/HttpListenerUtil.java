/*
 * Static helpers used by the listener's screens and service. They build the about text, turn a
 * received HTTP request into a broadcast intent, test a request against a RequestFilter, start and
 * stop HttpListenerService, find the device's IPv4 address and put together a logcat bug report.
 * matchesFilters decides whether a request passes a filter, and sendHttpBroadcast publishes a
 * request under an action name built from the package name, the port and the filter name. The
 * start-at-boot setting lives in the default shared preferences, reached through one cached
 * instance. The class reads App.getAppContext() when it loads, so the application context must
 * exist before any member is used.
 */
package com.obtenia.httplistenerfortasker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Provides standalone static utility methods.
 */
public final class HttpListenerUtil {

	// Preference key for starting the listener at boot
	private static final String START_AT_BOOT = "START_AT_BOOT";
	
	/**
	 * Also the prefix of every tag built by logVerbose.
	 */
	private static final String LOGGING_TAG = "HttpListenerForTasker";
	
	/**
	 * Stays null until the first getPreferences call, then holds the same instance for reuse.
	 */
	private static SharedPreferences preferences = null;
	
	private static final String LICENSE_EMAIL = "support@developer.example";

	/**
	 * Evaluated once at class load; sendHttpBroadcast appends the port and filter suffixes to this
	 * base name.
	 */
	private static String broadcastAction = App.getAppContext().getPackageName() + ".HttpBroadcast";

	static CheckState checkState = CheckState.UNCHECKED;

	/**
	 * Each of the three string resources is formatted with the value and a newline. If the package
	 * lookup throws, nothing has been appended yet, so an empty builder is returned.
	 */
	static StringBuilder buildAboutText() {
		Context context = App.getAppContext();
		PackageManager pm = context.getPackageManager();
		StringBuilder result = new StringBuilder();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			String template = context.getString(R.string.about_package_name);
			result.append(String.format(template, packageInfo.packageName, "\n"));
			template = context.getString(R.string.about_version_name);
			result.append(String.format(template, packageInfo.versionName, "\n"));
			template = context.getString(R.string.about_version_number);
			result.append(String.format(template, packageInfo.versionCode, "\n"));
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.v(LOGGING_TAG, e.getLocalizedMessage());
		}
		return result;
	}
	
	static void sendHttpBroadcast(int port, String senderIp, String senderName, String uri, String method,
			String query, String body, boolean includePort, String filterName) {

		// Seconds since the epoch, sent later as a string extra.
		long time = new Date().getTime() / 1000;

		// Example: with includePort true, port 8080 and filterName "lights", the action becomes
		// the base plus "_8080_lights". A null filter name, or "default" in any case, adds no
		// suffix.
		String broadcastActionUsed = broadcastAction;
		if (includePort) {
			broadcastActionUsed = broadcastActionUsed + "_" + String.valueOf(port);
		}
		if (filterName != null && !"default".equalsIgnoreCase(filterName)) {
			broadcastActionUsed = broadcastActionUsed + "_" + filterName;
		}
			
		// substring throws when body is null or shorter than 2000 characters, and the catch leaves
		// body unchanged, so the result is at most 2000 characters.
		try {
			body = body.substring(0, 2000);
		} catch (Exception e) {
			// ignore
		}

		Log.v(LOGGING_TAG, "broadcast action: " + broadcastActionUsed + ", port: " + String.valueOf(port) + 
				", filterName: " + filterName + ", sender_ip: " + senderIp + ", sender_name: " + senderName + 
				", uri: " + uri + ", method: " + method + ", query: " + query + ", time: " + String.valueOf(time) + ", body: " + body);
		
		// Every value, including port and time, goes out as a String extra, so receivers read them
		// all as strings.
		Intent localIntent = new Intent(broadcastActionUsed);
		localIntent.putExtra("port", String.valueOf(port));
		localIntent.putExtra("sender_ip", senderIp);
		localIntent.putExtra("sender_name", senderName);
		localIntent.putExtra("uri", uri);
		localIntent.putExtra("method", method);
		localIntent.putExtra("query", query);
		localIntent.putExtra("time", String.valueOf(time));
		localIntent.putExtra("body", body);

		App.getAppContext().sendBroadcast(localIntent);

	}
	
    /**
     * Writes the logcat output to a file and offers to send it, together with
     * app and device information, by e-mail.
     * 
     * @param activity the activity used to start the chooser
     * @param bugReportText optional text appended to the message body
     */
    public static void sendLogcatEmail(Activity activity, String bugReportText) {

		Context context = activity.getApplicationContext();

		// Any earlier dump is deleted first, so an old file is never attached if the new command
		// writes nothing.
		File outputFile = new File(activity.getExternalFilesDir(null), "httplistenerfortasker.logcat.txt");
		if (outputFile.exists()) {
			Log.v("HttpListenerForTasker", "at start, outputFile exists? " + outputFile.exists());
			outputFile.delete();
			Log.v("HttpListenerForTasker", "after delete, outputFile exists? " + outputFile.exists());
		}
		

		Runtime rt = Runtime.getRuntime();
		// -d dumps the current log and exits; -f writes that dump to the given path.
		String logcatCommand = "logcat -d -f " + outputFile.getAbsolutePath();
		try {
			rt.exec(logcatCommand);
			// exec returns without waiting for logcat, so a fixed two-second pause gives it time
			// to write the file before it is attached.
			Thread.sleep(2 * 1000);
		} catch (IOException e) {
			Toast.makeText(activity, context.getString(R.string.logcat_failed), Toast.LENGTH_LONG).show();
			return;
		} catch (InterruptedException e) {
			logError("sleep interrupted - shouldn't happen", e);
		}
		
		Log.v("HttpListenerForTasker", "after command, outputFile exists? " + outputFile.exists());
		// The false argument makes the file readable by everyone, not only the owner.
		outputFile.setReadable(true, false);
		
		Uri outputFileUri;
		// From SDK Q on, a FileProvider content uri is used, with the package name as its
		// authority, so a provider must be declared under that authority. Older versions attach a
		// plain file uri.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			HttpListenerUtil.logVerbose(LOGGING_TAG, "Android version requires using file provider uri");
			outputFileUri = FileProvider.getUriForFile(activity, activity.getPackageName(), outputFile);
		} else {
			Log.v("HttpListenerForTasker", "Android version does not require using file provider uri");
			outputFileUri = Uri.fromFile(outputFile);			
		}
		Log.v("HttpListenerForTasker", "Logcat file is: " + outputFileUri.getEncodedPath());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { HttpListenerUtil.LICENSE_EMAIL });
		// setFlags replaces all flags with the read grant, so the chosen app can open the attached
		// stream.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getTitle() + " Log");

		// The body holds the about text, the device fields and, when given, the caller's report
		// text.
		StringBuilder sb = new StringBuilder();
		sb.append("Please provide any pertinent information...\n\n");
		sb.append(buildAboutText());
		sb.append("\nThis is some information about your device...\n\n");
		sb.append("Linux Version: " + System.getProperty("os.version") + "\n");
		sb.append("Android SDK Version: " + android.os.Build.VERSION.SDK_INT + "\n");
		sb.append("Maker: " + android.os.Build.MANUFACTURER + "\n");
		sb.append("Brand: " + android.os.Build.BRAND + "\n");
		sb.append("Product: " + android.os.Build.PRODUCT + "\n");
		sb.append("Device: " + android.os.Build.DEVICE + "\n");
		sb.append("Model: " + android.os.Build.MODEL + "\n\n");
		if (bugReportText != null) {
			sb.append(bugReportText);
		}
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

		// With a file provider uri, every app that can handle the intent needs access granted
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			HttpListenerUtil.logVerbose(LOGGING_TAG, "File provider uri requires grant permissions to all of the packages that might need it");
			PackageManager pm = activity.getPackageManager();
			int permissionFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
			// The query runs on the finished intent, so grants go only to activities that accept
			// this type and these extras.
			List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				activity.grantUriPermission(packageName, outputFileUri, permissionFlags);
				HttpListenerUtil.logVerbose(LOGGING_TAG, "Grant permissions to: " + packageName);
			}
			HttpListenerUtil.logVerbose(LOGGING_TAG, "Granted permissions to all of the packages that might need it");
		}
		
		// The chooser is started only after the grants, so every listed app can already read the
		// uri.
		activity.startActivity(Intent.createChooser(intent,
				"Send log to developer..."));

    }
	
	/**
	 * Shows the caller's message followed by the license text; the cancel button has no listener,
	 * so it only closes the dialog.
	 */
	static void showLicenseDialog(Context context, String errorMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name);
		builder.setMessage(errorMessage + " \n\n" + context.getString(R.string.license_required));
		builder.setNegativeButton(context.getString(R.string.cancel), null);
		builder.show();
	}
	
	/**
	 * Accepts a helper that was never created, such as one whose setup did not run.
	 */
	static void disposeIfNotNull(BillingHelper helper) {
		if (helper != null) {
			helper.dispose();
		}
	}
			
	/**
	 * The tag is LOGGING_TAG followed by the suffix. Calls in this class pass LOGGING_TAG itself,
	 * so the tag holds the prefix twice.
	 */
	static void logVerbose(String tagSuffix, String message) {
		Log.v(LOGGING_TAG + tagSuffix, message);
	}
	
	/**
	 * Writes at debug level, not error level, together with the throwable's stack trace.
	 */
	private static void logError(String message, Throwable t) {
		Log.d(LOGGING_TAG, message, t);
	}
	
	/**
	 * commit writes synchronously, so isStartAtBoot reads the new value as soon as this returns.
	 */
	static void setStartAtBoot(boolean val) {
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor edt = prefs.edit();
		edt.putBoolean(START_AT_BOOT, val);
		edt.commit();
	}

	/**
	 * The checks run in the order sender, uri, method, query, body, and the first failure returns
	 * false. A blank filter field always passes. Regex checks use String.matches, which must match
	 * the whole value: "/api/.*" matches "/api/x", but "/api" does not.
	 */
	static boolean matchesFilters(RequestFilter filter, String senderIp, String senderName, String uri, String method, String query, String body) {
		String senderFilter = filter.getHostFilter();
		// The sender passes if the filter equals either its IP or its name, ignoring case.
		if (!isBlank(senderFilter) && !senderFilter.equalsIgnoreCase(senderIp) && !senderFilter.equalsIgnoreCase(senderName)) {
			Log.v(LOGGING_TAG, "failed sender filter");
			Log.v(LOGGING_TAG, "senderIp: " + senderIp + ", senderHost: " + senderName + " but sender filter: " + senderFilter);
			return false;
		}

		String uriFilter = filter.getUriFilter();
		// A null uri skips this check. Without regex, the match must be exact and is
		// case-sensitive.
		if (!isBlank(uriFilter) && uri != null) {
			if (filter.isUriRegex() && !uri.matches(uriFilter)) {
					Log.v(LOGGING_TAG, "failed uri regex filter");
					Log.v(LOGGING_TAG, "uri: " + uri + " but uri filter: " + uriFilter);
					return false;
			} else if (!filter.isUriRegex() && !uriFilter.equals(uri)) {
					Log.v(LOGGING_TAG, "failed uri filter");
					Log.v(LOGGING_TAG, "uri: " + uri + " but uri filter: " + uriFilter);
					return false;
			}
		}
		
		String methodFilter = filter.getMethodFilter();
		// A null method fails a non-blank method filter, because equalsIgnoreCase(null) is false.
		if (!isBlank(methodFilter) && !methodFilter.equalsIgnoreCase(method)) {
			Log.v(LOGGING_TAG, "failed method filter");
			Log.v(LOGGING_TAG, "method: " + method + " but method filter: " + methodFilter);
			return false;
		}

		String queryFilter = filter.getQueryFilter();
		// Without regex this is a prefix test: filter "a=1" passes query "a=1&b=2" but not
		// "b=2&a=1".
		if (!HttpListenerUtil.isBlank(queryFilter) && query != null) {
			if (filter.isQueryRegex() && !query.matches(queryFilter)) {
					Log.v(LOGGING_TAG, "failed query regex filter");
					Log.v(LOGGING_TAG, "query: " + query + " but query filter: " + queryFilter);
					return false;
			} else if (!filter.isQueryRegex() && !query.startsWith(queryFilter)) {
					Log.v(LOGGING_TAG, "failed query filter");
					Log.v(LOGGING_TAG, "query: " + query + " but query filter: " + queryFilter);
					return false;
			}
		}
		
		String bodyFilter = filter.getBodyFilter();
		// Without regex, the filter only has to appear somewhere in the body. A null body skips
		// the check.
		if (!HttpListenerUtil.isBlank(bodyFilter) && body != null) {
			if (filter.isBodyRegex() && !body.matches(bodyFilter)) {
					Log.v(LOGGING_TAG, "failed body regex filter");
					Log.v(LOGGING_TAG, "body: " + body + " but body filter: " + bodyFilter);
					return false;
			} else if (!filter.isBodyRegex() && !body.contains(bodyFilter)) {
					Log.v(LOGGING_TAG, "failed body filter");
					Log.v(LOGGING_TAG, "body: " + body + " but body filter: " + bodyFilter);
					return false;
			}
		}
		
		return true;
		
	}
	
	static boolean isBlank(String val) {
		// Whitespace-only values count as blank, so a filter field of spaces matches everything.
		if (val == null || val.trim().equals("")) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isStartAtBoot() {
		SharedPreferences prefs = getPreferences();
		// The literal key is the same as START_AT_BOOT. The default of true means a fresh install
		// starts the listener at boot.
		return prefs.getBoolean("START_AT_BOOT", true);
	}
	
	
	static List loadListeners() {
		// Returns the raw, untyped List from ListenerDatabase.getPorts.
		return ListenerDatabase.getInstance(App.getAppContext()).getPorts();
	}
	
	static boolean isBatteryOptimized() {
		Context context = App.getAppContext();
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Below SDK O this reports false, so startListenerService never uses the result there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
		} else {
			return false;
		}
	}
	
	static boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) App.getAppContext().getSystemService(Activity.ACTIVITY_SERVICE);
		// A service counts as running if any running service's class name equals
		// HttpListenerService's class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (HttpListenerService.class.getName().equals(service.service.getClassName())) {
				Log.v(LOGGING_TAG, "background service is found. so returning true");
				return true;
			}
		}

		Log.v(LOGGING_TAG, "background service not found. so returning false");
		return false;
		
	}
	
	static void stopListenerService() {
		Log.v(LOGGING_TAG, "stopping service");
		// Stopping is skipped when no instance is found.
		if (!HttpListenerUtil.isServiceRunning()) {
			Log.v(LOGGING_TAG, "service is not running already. so doing nothing");
		} else {
			App.getAppContext().stopService(new Intent(App.getAppContext(), HttpListenerService.class));
		}
	}

	/**
	 * Starts the listener service. For Oreo+, it runs as a background service when
	 * possible and as a foreground service otherwise. For older versions, it is a
	 * background service.
	 */
	static void startListenerService() {
		Log.v(LOGGING_TAG, "starting service");
		// The running check avoids starting a second time while the service is already up.
		if (HttpListenerUtil.isServiceRunning()) {
			Log.v(LOGGING_TAG, "service is running already. so doing nothing");
		} else {
			Context context = App.getAppContext();
			Intent intent = new Intent(context, HttpListenerService.class);

			// On Oreo and greater, we first try to start as a background service. If that
			// fails, we instead start as a foreground service. If the battery is optimized
			// for this app, then we don't even try to start as a background service.
			
			// On older platforms, we start as a background service.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (!HttpListenerUtil.isBatteryOptimized()) {
					try {
						context.startService(intent);
					} catch (Exception e) {
						Log.v(LOGGING_TAG, "failed trying to start background service even though battery optimizations disabled - running foreground");
						try {
							// On SDK O and later, starting a background service from the
							// background throws, so the foreground start is the fallback.
							ContextCompat.startForegroundService(context, intent);
						} catch (Exception e1) {
							Log.v(LOGGING_TAG, "exception trying to start foreground");
						}
					}
				} else {
					try {
						ContextCompat.startForegroundService(context, intent);
					} catch (Exception e1) {
						Log.v(LOGGING_TAG, "exception trying to start foreground");
					}
				}
			} else {
				// Below SDK O there is no foreground fallback, so an exception here reaches the
				// caller.
				context.startService(intent);
			}
		}
	}
	
	/**
	 * Gets the local IP address of this device.
	 * 
	 * @return ip address as string, or failure message if any errors taking place.
	 */
	static String getLocalIpAddress() {
		// The noNetwork text doubles as a marker: the outer loop stops once ipaddress differs from
		// it, so the first match wins.
		String noNetwork = App.getAppContext().getString(R.string.noNetwork);
		String ipaddress = noNetwork;
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements() && noNetwork.equals(ipaddress)) {
				Log.v(LOGGING_TAG, "processing a network interface");
				NetworkInterface intf = en.nextElement();
				if (intf.isUp()) {
					Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
					while (enumIpAddr.hasMoreElements()) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						String address = inetAddress.getHostAddress();
						Log.v(LOGGING_TAG, "processing internet address: " + address);
						if (!"127.0.0.1".equals(address) && !address.contains(":")) {
							ipaddress = address;
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			// A failure keeps whatever was found so far, possibly still the noNetwork text.
			logError("unable to iterate network interfaces", ex);
		}
		return ipaddress;	
	}
	
	private static SharedPreferences getPreferences() {
		// Created on first use from the application context and reused by both the setter and the
		// getter for start at boot.
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		}
		return preferences;	
	}
}
