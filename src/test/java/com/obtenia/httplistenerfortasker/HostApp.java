/*
 * Subclasses App so that a started HttpListenerService runs through a Robolectric
 * ServiceController. The static running and startId fields are shared by the start and stop
 * overrides and by the tasks those overrides post to the main looper. Each posted task checks that
 * running still holds its own controller before acting, so a stop that comes between post and run
 * cancels it.
 */
package com.obtenia.httplistenerfortasker;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part for the tests and AppLauncher: the App, plus what the Android system does around it
 * and Robolectric leaves out. Robolectric records startService/startForegroundService/stopService but
 * runs no service, and lists no running services unless told. Here, as on a device, a started service
 * is listed at once, then created and handed onStartCommand on the main thread; stopService, or
 * stopSelf from onStartCommand, destroys it and takes it off the list.
 */
public class HostApp extends App {
	/** The running service; static so that a test that leaves it running has it stopped by the next. */
	private static ServiceController<HttpListenerService> running = null;
	/**
	 * Counts up across all starts, giving each onStartCommand its own start id.
	 */
	private static int startId = 0;

	@Override
	public void onCreate() {
		// each test is a new process: nothing left running, and the app's statics start empty
		stopRunningService();
		super.onCreate();
		setStatic(ListenerDatabase.class, "instance");
		setStatic(HttpListenerUtil.class, "preferences");
		// The licence state goes back to UNCHECKED so every test begins as if no check had been
		// made.
		HttpListenerUtil.checkState = CheckState.UNCHECKED;
	}

	@Override
	public ComponentName startService(Intent intent) {
		// super still records the intent, so shadow queries of started services keep working.
		return runService(super.startService(intent), intent);
	}

	@Override
	public ComponentName startForegroundService(Intent intent) {
		return runService(super.startForegroundService(intent), intent);
	}

	@Override
	public boolean stopService(Intent intent) {
		// The result is read before stopping: it reports whether a service was running, not
		// whether stopping succeeded.
		boolean wasRunning = running != null;
		super.stopService(intent);
		stopRunningService();
		return wasRunning;
	}

	private ComponentName runService(ComponentName name, Intent intent) {
		// Only the first start builds and lists a controller; later starts only post another
		// startCommand to the same one.
		if (running == null) {
			running = Robolectric.buildService(HttpListenerService.class, intent);
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(this, HttpListenerService.class);
			info.started = true;
			// The service is listed as running at once, before its creation task has run.
			shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
			final ServiceController<HttpListenerService> created = running;
			new Handler(Looper.getMainLooper()).post(() -> {
				// If the service was stopped, or replaced, before this task runs, the create step
				// is skipped.
				if (running == created) created.create();
			});
		}
		final ServiceController<HttpListenerService> started = running;
		final int id = ++startId;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (running != started) return;
			started.startCommand(0, id);
			// A service that called stopSelf during onStartCommand is destroyed and taken off the
			// list straight away.
			if (shadowOf(started.get()).isStoppedBySelf()) stopRunningService();
		});
		return name;
	}

	private void stopRunningService() {
		if (running == null) return;
		ServiceController<HttpListenerService> stopped = running;
		// running is cleared before destroy, so pending tasks that compare against it do nothing.
		running = null;
		shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
		stopped.destroy();
	}

	private static void setStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A null target sets the static field to null; a missing field surfaces as
			// IllegalStateException.
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
