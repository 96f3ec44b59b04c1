/*
 * Drives the port screens through Screens as a user would under Robolectric, then checks toasts,
 * list rows and the ports in the app's repository. Each test reaches PortToMonitorActivity from
 * MainActivity, through the Add menu item or a long press on a listed port. It changes fields and
 * hands the result back before checking. A click that starts the port screen must be followed by
 * openStarted before that screen is used, and handBack must come before any check on MainActivity.
 */
package com.obtenia.httplistenerfortasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PortScreensTest {

	@Test
	public void addStoresThePortAndShowsItsRow() {
		MainActivity main = Screens.openMain();
		// The Add item only starts the port screen for a result; openStarted then builds that
		// screen from the recorded intent.
		shadowOf(main).clickMenuItem(R.id.menu_add);
		PortToMonitorActivity portScreen = Screens.openStarted(main, PortToMonitorActivity.class);
		Screens.type(portScreen, R.id.whichPort, "8080");
		Screens.tick(portScreen, R.id.chkIsActive, true);
		Screens.tick(portScreen, R.id.chkUseSsl, true);
		Screens.press(portScreen, R.id.btnOk);
		// The checks below run only after MainActivity has received the port screen's result and
		// been resumed.
		Screens.handBack(main, portScreen);

		assertEquals(main.getString(R.string.added), ShadowToast.getTextOfLatestToast());
		PortListener stored = (PortListener) Screens.ports().getPorts().get(0);
		assertEquals(8080, stored.getPort());
		assertTrue(stored.isActive());
		assertTrue(stored.isSsl());
		assertFalse(stored.isAppendPort());
		// rows skips the list's header views, so index 0 is the first port; flags come back as the
		// strings "true" and "false".
		List<Map<String, String>> rows = Screens.rows(main, R.id.lstListeners);
		assertEquals(1, rows.size());
		assertEquals("8080", rows.get(0).get("listenerPortText"));
		assertEquals("true", rows.get(0).get("listenerSslText"));
		assertEquals("true", rows.get(0).get("listenerActiveText"));
		assertEquals("false", rows.get(0).get("listenerAppendText"));
	}

	@Test
	public void badPortsAreRefusedWithTheirToast() {
		// Port 5000 is stored first so that the last case reaches the already-monitored check.
		Screens.storePort(5000, true);
		PortToMonitorActivity portScreen = Robolectric.buildActivity(PortToMonitorActivity.class).setup().get();
		// Each pair is the typed text and its expected toast: not a number, 1024 (refused as too
		// low), 65536 (one past the highest TCP port) and the stored 5000.
		String[][] cases = {{"abc", portScreen.getString(R.string.bad_port)}, {"1024", portScreen.getString(R.string.min_port)},
				{"65536", portScreen.getString(R.string.max_port)}, {"5000", portScreen.getString(R.string.portAlreadyMonitored)}};
		for (String[] badPort : cases) {
			Screens.type(portScreen, R.id.whichPort, badPort[0]);
			Screens.press(portScreen, R.id.btnOk);
			// The typed text is the assertion message, so a failure names its case.
			assertEquals(badPort[0], badPort[1], ShadowToast.getTextOfLatestToast());
			assertFalse(portScreen.isFinishing());
		}
		// Only the port stored at the start remains: none of the four refused entries was saved.
		assertEquals(1, Screens.ports().getPorts().size());
	}

	@Test
	public void unlicensedSecondPortGetsTheLicenceDialog() {
		MainActivity main = Screens.openMain();
		Screens.addPort(main, "8080", true);
		shadowOf(main).clickMenuItem(R.id.menu_add);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.startsWith(main.getString(R.string.more_than_one_port)));
		// Null shows the port screen was never started for a result.
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
	}

	@Test
	public void editLoadsThePortAndUpdateReplacesIt() {
		// Port 8080 with one filter named f1 whose URI filter is "/a", checked after the update
		// below.
		Screens.storePort(8080, true, new RequestFilter(8080, "f1", "", "/a", false, "", "", false, "", false));
		MainActivity main = Screens.openMain();
		PortToMonitorActivity portScreen = Screens.openFirstRow(main, R.id.lstListeners, PortToMonitorActivity.class);
		EditText portField = portScreen.findViewById(R.id.whichPort);
		assertEquals("8080", portField.getText().toString());
		// On edit the port number is shown but locked.
		assertFalse(portField.isEnabled());
		assertTrue(((CheckBox) portScreen.findViewById(R.id.chkIsActive)).isChecked());
		assertFalse(((CheckBox) portScreen.findViewById(R.id.chkUseSsl)).isChecked());
		assertEquals("f1", Screens.rows(portScreen, R.id.lstFilters).get(0).get("nameText"));

		Screens.tick(portScreen, R.id.chkIsActive, false);
		Screens.tick(portScreen, R.id.chkAppendingPort, true);
		// Editing saves with btnUpdate, not btnOk.
		Screens.press(portScreen, R.id.btnUpdate);
		Screens.handBack(main, portScreen);

		assertEquals(main.getString(R.string.modified), ShadowToast.getTextOfLatestToast());
		List<?> ports = Screens.ports().getPorts();
		// Still one port, so the update replaced the stored one rather than adding another.
		assertEquals(1, ports.size());
		PortListener stored = (PortListener) ports.get(0);
		assertFalse(stored.isActive());
		assertTrue(stored.isAppendPort());
		assertEquals("/a", ((RequestFilter) stored.getFilters().get(0)).getUriFilter());
	}

	@Test
	public void deleteAfterConfirmationRemovesThePortAndItsFilters() {
		Screens.storePort(8080, true, new RequestFilter(8080, "f1", "", "/a", false, "", "", false, "", false));
		MainActivity main = Screens.openMain();
		PortToMonitorActivity portScreen = Screens.openFirstRow(main, R.id.lstListeners, PortToMonitorActivity.class);
		Screens.press(portScreen, R.id.btnDelete);
		Screens.confirm();
		Screens.handBack(main, portScreen);

		assertTrue(Screens.ports().getPorts().isEmpty());
		// The repository reports ports only, so the filters table is counted straight from the
		// database file, opened read-only.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("HttpListenerDb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor filters = db.rawQuery("SELECT count(*) FROM filters", null)) {
			filters.moveToFirst();
			assertEquals(0, filters.getInt(0));
		} finally {
			db.close();
		}
	}
}
