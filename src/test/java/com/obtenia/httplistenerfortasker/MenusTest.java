/*
 * Presses the main screen's menu items and checks what each one opens, whether a help page, the
 * about dialog or the log e-mail. The last test checks the notification channel the app creates
 * and the notification the service shows.
 */
package com.obtenia.httplistenerfortasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	@Test
	public void helpAndCreditsShowTheirShippedPage() throws Exception {
		MainActivity main = Screens.openMain();
		int[][] items = {{R.id.show_help, R.string.help_url}, {R.id.show_credits, R.string.credits_url}};
		for (int[] item : items) {
			shadowOf(main).clickMenuItem(item[0]);
			Intent started = shadowOf(main).getNextStartedActivity();
			// The help screen is built from the very intent the main screen started, so it reads
			// the same WHICH_HELP extra.
			HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
			String url = main.getString(item[1]);
			// The WebView is the only child of the content frame, since the help screen sets it as
			// its whole view.
			WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(url, shadowOf(page).getLastLoadedUrl());
			main.getAssets().open(url.substring("file:///android_asset/".length())).close();
		}
	}

	@Test
	public void aboutShowsPackageVersionAndDeveloper() {
		MainActivity main = Screens.openMain();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		assertEquals("Package: com.obtenia.httplistenerfortasker\nVersion: 1.0\nVersion number: 1\nDeveloper: developer@mail.example",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sendLogOffersAnEmailWithTheLogAttached() {
		MainActivity main = Screens.openMain();
		shadowOf(main).clickMenuItem(R.id.send_log);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("support@developer.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Package: com.obtenia.httplistenerfortasker\nVersion: 1.0\n"));
		// The log goes out as a content URI, while the file behind it sits in the app's external
		// files directory.
		Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.obtenia.httplistenerfortasker/logs/httplistenerfortasker.logcat.txt", log.toString());
		assertTrue(new File(main.getExternalFilesDir(null), "httplistenerfortasker.logcat.txt").length() > 0);
		// After sending, no child process whose command line names logcat may remain.
		assertFalse("logcat left running", ProcessHandle.current().children().anyMatch(p -> p.info().commandLine().orElse("").contains("logcat")));
	}

	@Test
	public void appCreatesTheChannelAndTheServiceShowsItsNotification() throws Exception {
		NotificationManager notifications = App.getAppContext().getSystemService(NotificationManager.class);
		// The app creates this channel id when it starts, before any service runs.
		NotificationChannel channel = notifications.getNotificationChannel("UdpListenerForTaskerErrors");
		assertEquals(App.getAppContext().getString(R.string.notificationChannelName), channel.getName().toString());

		Screens.storePort(Screens.freePort(), true);
		ListeningTest.startService();
		// Once started, the service posts notification id 3 on that channel.
		assertNotNull(shadowOf(notifications).getNotification(3));
		assertEquals(channel.getId(), shadowOf(notifications).getNotification(3).getChannelId());
	}
}
