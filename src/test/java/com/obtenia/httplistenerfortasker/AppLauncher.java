/*
 * Drives the app under Robolectric through the Screens helpers and writes what it sees to standard
 * output. After the optional port setup it polls in a loop: each pass calls Screens.idle() and
 * reads the shadow application's broadcast list, and a cursor kept across passes makes sure each
 * broadcast is printed only once.
 */
package com.obtenia.httplistenerfortasker;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The start: runs the app in its host, Robolectric (see README):
 *
 *     mvn -q test -Dtest=AppLauncher -Dport=8765 -Dseconds=60
 *
 * It opens the main screen and prints it; with -Dport it adds that port as a user would (active) and
 * presses Start; then it keeps the app running for -Dseconds and prints each broadcast the app sends.
 * The plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		MainActivity main = Screens.openMain();
		print(main);
		String port = System.getProperty("port");
		if (port != null) {
			Screens.addPort(main, port, true);
			Screens.press(main, R.id.startStopButton);
			// Idle after pressing Start so the work that press queued has run before the screen is
			// printed again.
			Screens.idle();
			print(main);
		}
		// The seconds property defaults to "0", which puts end at the current time, so the loop is
		// skipped; -Dseconds=60 gives end = now + 60000 ms.
		long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "0"));
		int printed = 0;
		while (System.currentTimeMillis() < end) {
			Screens.idle();
			List<Intent> sent = ListeningTest.broadcasts();
			// printed survives across passes, so only intents added since the last pass are
			// printed; e.g. with 3 printed and 5 sent, indexes 3 and 4 are printed.
			for (; printed < sent.size(); printed++) {
				Intent intent = sent.get(printed);
				StringBuilder line = new StringBuilder("broadcast " + intent.getAction());
				if (intent.getExtras() != null) {
					// Each extra is appended as ", key=value" after the action, in the key order
					// the Bundle returns.
					for (String key : intent.getExtras().keySet()) line.append(", ").append(key).append('=').append(intent.getExtras().get(key));
				}
				System.out.println(line);
			}
			// The 100 ms pause limits how often the list is polled while the app runs.
			Thread.sleep(100);
		}
	}

	private static void print(MainActivity main) {
		Button startStop = main.findViewById(R.id.startStopButton);
		System.out.println("title: " + main.getTitle());
		System.out.println("button: " + startStop.getText() + (startStop.isEnabled() ? " (enabled)" : " (disabled)"));
		System.out.println("ports: port / SSL / active / filtering / append");
		for (Map<String, String> row : Screens.rows(main, R.id.lstListeners)) {
			System.out.println("  " + row.get("listenerPortText") + " / " + row.get("listenerSslText") + " / " + row.get("listenerActiveText")
					+ " / " + row.get("listenerFilteringText") + " / " + row.get("listenerAppendText"));
		}
	}
}
