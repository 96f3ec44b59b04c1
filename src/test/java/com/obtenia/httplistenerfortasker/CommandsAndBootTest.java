/*
 * Sends the app's command and boot broadcasts as an outside app would, then checks the stored
 * port's active flag and the running service. The tests cover the start and stop commands, bad
 * input, and how the start-on-boot menu toggle gates startup after a boot broadcast.
 */
package com.obtenia.httplistenerfortasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommandsAndBootTest {
	private static final String PACKAGE = "com.obtenia.httplistenerfortasker";

	/** Sends a broadcast as an automation app does; the manifest's receivers get it. */
	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		Screens.idle();
	}

	/**
	 * Looks the port up among the stored PortListener entries and throws AssertionError when it is
	 * absent, so a missing port fails the test instead of reading as inactive.
	 */
	private static boolean active(int port) {
		for (Object stored : Screens.ports().getPorts()) {
			if (((PortListener) stored).getPort() == port) return ((PortListener) stored).isActive();
		}
		throw new AssertionError("port " + port + " is not stored");
	}

	@Test
	public void commandsStartStopActivateAndDeactivate() throws Exception {
		int port = Screens.freePort();
		Screens.storePort(port, false);
		// The port extra is an int here and a String in the next broadcast, so the test expects
		// both extra types to be accepted.
		broadcast(new Intent(PACKAGE + ".ACTIVATE_PORT").putExtra("port", port));
		assertTrue(active(port));
		broadcast(new Intent(PACKAGE + ".DEACTIVATE_PORT").putExtra("port", String.valueOf(port)));
		assertFalse(active(port));

		broadcast(new Intent(PACKAGE + ".ACTIVATE_PORT").putExtra("port", String.valueOf(port)));
		broadcast(new Intent(PACKAGE + ".START_SERVER"));
		assertTrue(HttpListenerUtil.isServiceRunning());
		assertTrue(Screens.answers(port));
		broadcast(new Intent(PACKAGE + ".STOP_SERVER"));
		assertFalse(HttpListenerUtil.isServiceRunning());
		assertFalse(Screens.answers(port));
	}

	@Test
	public void badUnknownOrMissingPortChangesNothing() {
		Screens.storePort(8080, false);
		// The three broadcasts are a non-numeric port, a port that is not stored, and no port
		// extra at all; none of them may add a port or change 8080.
		broadcast(new Intent(PACKAGE + ".ACTIVATE_PORT").putExtra("port", "80x80"));
		broadcast(new Intent(PACKAGE + ".ACTIVATE_PORT").putExtra("port", 9090));
		broadcast(new Intent(PACKAGE + ".ACTIVATE_PORT"));
		assertEquals(1, Screens.ports().getPorts().size());
		assertFalse(active(8080));
	}

	@Test
	public void bootStartsTheServiceOnlyWhileTheMenuToggleIsOn() throws Exception {
		Screens.storePort(Screens.freePort(), true);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(HttpListenerUtil.isServiceRunning());
		// The service is stopped so the next boot broadcast shows its own effect.
		HttpListenerUtil.stopListenerService();

		MainActivity main = Screens.openMain();
		MenuItem toggle = Screens.optionsMenu(main).findItem(R.id.menu_start_on_boot);
		assertTrue(toggle.isChecked());
		// The first selection turns the toggle off, so the boot that follows must leave the
		// service stopped.
		main.onOptionsItemSelected(toggle);
		assertFalse(toggle.isChecked());
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(HttpListenerUtil.isServiceRunning());

		// Turning the toggle back on shows the not_on_all_devices dialog, and the next boot starts
		// the service again.
		main.onOptionsItemSelected(toggle);
		assertEquals(main.getString(R.string.not_on_all_devices), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(HttpListenerUtil.isServiceRunning());
	}
}
