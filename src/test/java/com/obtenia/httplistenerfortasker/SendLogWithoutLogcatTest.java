/*
 * Checks that, with no logcat on the PATH, the send-log menu item only shows the failure toast and
 * starts no activity.
 */
package com.obtenia.httplistenerfortasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs in its own surefire execution, whose PATH holds no logcat (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class SendLogWithoutLogcatTest {

	@Test
	public void withoutLogcatSendLogToastsAndOffersNothing() {
		MainActivity main = Screens.openMain();
		shadowOf(main).clickMenuItem(R.id.send_log);
		assertEquals(main.getString(R.string.logcat_failed), ShadowToast.getTextOfLatestToast());
		// Null means no activity was started at all.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
