/*
 * Checks the main screen's title, empty list and Start/Stop button, and that pressing the button
 * really opens and closes the listening port. It also covers starting with no active port and with
 * no network.
 */
package com.obtenia.httplistenerfortasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void opensWithTitleEmptyListAndStartDisabled() {
		MainActivity main = Screens.openMain();
		// With a network the title is the app name, " - ", and the local IP address.
		assertEquals(main.getString(R.string.app_name) + " - " + HttpListenerUtil.getLocalIpAddress(), main.getTitle().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_list).getVisibility());
		Button start = main.findViewById(R.id.startStopButton);
		assertEquals(main.getString(R.string.startServer), start.getText().toString());
		// With no ports stored the button reads Start and is disabled.
		assertFalse(start.isEnabled());
	}

	@Test
	public void startListensAndStopCloses() throws Exception {
		int port = Screens.freePort();
		MainActivity main = Screens.openMain();
		Screens.addPort(main, String.valueOf(port), true);
		Button button = main.findViewById(R.id.startStopButton);
		assertTrue(button.isEnabled());

		Screens.press(main, R.id.startStopButton);
		// Idling lets the service start queued by the press run before the label and the port are
		// checked.
		Screens.idle();
		assertEquals(main.getString(R.string.stopServer), button.getText().toString());
		assertTrue(Screens.answers(port));

		Screens.press(main, R.id.startStopButton);
		Screens.idle();
		assertEquals(main.getString(R.string.startServer), button.getText().toString());
		assertFalse(Screens.answers(port));
	}

	@Test
	public void startWithNothingActiveOrNoNetworkSaysSo() throws Exception {
		MainActivity main = Screens.openMain();
		Screens.press(main, R.id.startStopButton);
		// No active port means a nothing_to_do toast and no service.
		assertEquals(main.getString(R.string.nothing_to_do), ShadowToast.getTextOfLatestToast());
		assertFalse(HttpListenerUtil.isServiceRunning());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info and reopening the screen makes the title show noNetwork
		// instead of an address.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main = Screens.openMain();
		assertEquals(main.getString(R.string.app_name) + " - " + main.getString(R.string.noNetwork), main.getTitle().toString());
		Screens.addPort(main, String.valueOf(Screens.freePort()), true);
		Screens.press(main, R.id.startStopButton);
		// With an active port but no network, the service still starts and the toast says so.
		assertEquals(main.getString(R.string.server_started_no_network), ShadowToast.getTextOfLatestToast());
		assertTrue(HttpListenerUtil.isServiceRunning());
	}
}
