/*
 * Acts as a user's hands on the activities under Robolectric, keeping each one's
 * ActivityController so that screens move through their lifecycles as on a device. openMain and
 * openStarted build screens through open, which records the controller; handBack later uses those
 * records to tear down the child and restart and resume the parent. After each step the main
 * looper is idled so posted work runs before the caller checks anything. The socket helpers and
 * ports give tests a free port, a way to see whether it answers, and direct access to the stored
 * ports.
 */
package com.obtenia.httplistenerfortasker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A user's hands on the screens, for the tests and AppLauncher: opening, typing, ticking, pressing. */
final class Screens {
	/** Each open screen's lifecycle, so that the one below another is stopped and restarted as on a device. */
	private static final Map<Activity, ActivityController<?>> lifecycles = new HashMap<>();

	private Screens() {
	}

	/** Runs what is due on the main thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the main screen as a tap on the launcher icon would. */
	static MainActivity openMain() {
		// The launcher's intent, so MainActivity starts as it would from the home screen.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return open(Robolectric.buildActivity(MainActivity.class, launch));
	}

	/** Opens the screen that parent last started for a result; null when it started none. */
	static <T extends Activity> T openStarted(Activity parent, Class<T> type) {
		// Peek leaves the start recorded, so handBack can later take it with
		// getNextStartedActivityForResult.
		ShadowActivity.IntentForResult started = shadowOf(parent).peekNextStartedActivityForResult();
		if (started == null) return null;
		// Parent pauses before the child is created and stops after it is resumed, the order on a
		// device. The parent must have been opened here, or get returns null.
		lifecycles.get(parent).pause();
		T child = open(Robolectric.buildActivity(type, started.intent));
		lifecycles.get(parent).stop();
		return child;
	}

	private static <T extends Activity> T open(ActivityController<T> lifecycle) {
		T activity = lifecycle.setup().get();
		lifecycles.put(activity, lifecycle);
		idle();
		return activity;
	}

	/** The screen's options menu as the system builds it before it shows. */
	static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Presses OK in the dialog on show. */
	static void confirm() {
		// Acts on the most recently shown dialog; with none shown this throws.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void handBack(Activity parent, Activity child) {
		// Get consumes the recorded start, so a later openStarted will not find it again.
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		// The child is torn down and the parent restarted, then the result arrives before
		// onResume, as on a device.
		lifecycles.remove(child).pause().stop().destroy();
		lifecycles.get(parent).restart();
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		lifecycles.get(parent).resume();
		idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void tick(Activity activity, int id, boolean checked) {
		((CheckBox) activity.findViewById(id)).setChecked(checked);
	}

	static void press(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Adds a port through the Add menu item and the port screen, and hands the result back. */
	static void addPort(MainActivity main, String port, boolean active) {
		shadowOf(main).clickMenuItem(R.id.menu_add);
		PortToMonitorActivity portScreen = openStarted(main, PortToMonitorActivity.class);
		type(portScreen, R.id.whichPort, port);
		tick(portScreen, R.id.chkIsActive, active);
		press(portScreen, R.id.btnOk);
		handBack(main, portScreen);
	}

	/** The rows a list shows below its header, each as its column map. */
	@SuppressWarnings("unchecked")
	static List<Map<String, String>> rows(Activity activity, int listId) {
		ListView list = activity.findViewById(listId);
		List<Map<String, String>> rows = new ArrayList<>();
		// HeaderViewListAdapter counts the headers in its positions, so starting at the header
		// count skips them; with no adapter the list is empty. Items must be string maps.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add((Map<String, String>) list.getAdapter().getItem(i));
		}
		return rows;
	}

	/** Long-presses the list's first row below its header, as the list does, and opens the screen that starts. */
	static <T extends Activity> T openFirstRow(Activity activity, int listId, Class<T> type) {
		ListView list = activity.findViewById(listId);
		// Position and id 1 are the first row after a single header; the view is null, so the
		// listener must not need it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		return openStarted(activity, type);
	}

	/** A port nothing listens on now. */
	static int freePort() throws IOException {
		// Port 0 lets the system choose; the socket is closed on return, so the port is free but
		// nothing reserves it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Whether something accepts connections on the loopback port. */
	static boolean answers(int port) {
		// Any failure to connect, refused or otherwise, counts as nothing answering.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Stores a port as the app's repository does, for a test to start from. */
	static void storePort(int port, boolean active, RequestFilter... filters) {
		// Active becomes 1 or 0 and the two ints after it 0; the filters are copied into a new
		// ArrayList because Arrays.asList has a fixed size.
		ports().addPort(new PortListener(port, active ? 1 : 0, 0, 0, new ArrayList<>(Arrays.asList(filters))));
	}

	/** The app's repository of ports. */
	static PortRepository ports() {
		return ListenerDatabase.getInstance(App.getAppContext());
	}
}
