/*
 * Checks that the main screen's title follows network loss and return, and how licence results set
 * HttpListenerUtil.checkState and the purchase menu item. The billing listeners are called
 * directly with made-up IabResult and Purchase values rather than through a store.
 */
package com.obtenia.httplistenerfortasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obtenia.httplistenerfortasker.billing.IabResult;
import com.obtenia.httplistenerfortasker.billing.Inventory;
import com.obtenia.httplistenerfortasker.billing.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkAndLicenceTest {
	/**
	 * The product id that the licence purchases are checked against.
	 */
	private static final String LICENCE = "license_for_http_listener_for_tasker";

	private static boolean purchaseItemShown(MainActivity main) {
		return Screens.optionsMenu(main).findItem(R.id.purchase_license).isVisible();
	}

	/**
	 * Builds an inventory that holds one licence purchase in the given purchase state.
	 */
	private static Inventory holding(int purchaseState) {
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase(LICENCE, purchaseState));
		return inventory;
	}

	@Test
	public void titleFollowsNetworkLossAndReturn() {
		MainActivity main = Screens.openMain();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		String appName = main.getString(R.string.app_name);
		// Every registered network callback is told of a loss with a null network; the idle that
		// follows lets the title update run.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onLost(null);
		Screens.idle();
		assertEquals(appName + " - " + main.getString(R.string.noNetwork), main.getTitle().toString());
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onAvailable(null);
		Screens.idle();
		assertTrue(main.isNetworkAvailable());
		assertEquals(appName + " - " + HttpListenerUtil.getLocalIpAddress(), main.getTitle().toString());
	}

	@Test
	public void startQueriesTheLicenceAndAPurchaseAttemptLeavesItUnlicensed() {
		MainActivity main = Screens.openMain();
		// Opening the main screen runs the licence query, which ends in NO here.
		assertEquals(CheckState.NO, HttpListenerUtil.checkState);
		assertTrue(purchaseItemShown(main));

		shadowOf(main).clickMenuItem(R.id.purchase_license);
		Screens.idle();
		// The failed purchase is seen only through an "Error purchasing" log line; the state and
		// the menu item stay unchanged.
		assertTrue(ShadowLog.getLogsForTag("HttpListenerForTasker_Main").stream().anyMatch(log -> log.msg.startsWith("Error purchasing")));
		assertEquals(CheckState.NO, HttpListenerUtil.checkState);
		assertTrue(purchaseItemShown(main));
	}

	@Test
	public void inventoryResultsSetTheLicence() {
		MainActivity main = Screens.openMain();
		LicenseInventoryListener listener = new LicenseInventoryListener(main);
		// Result code 6 with no inventory shows the noLicenseCheck dialog.
		listener.onQueryInventoryFinished(new IabResult(6, "error"), null);
		assertEquals(main.getString(R.string.noLicenseCheck), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A purchase in state 0 sets YES and hides the purchase item, while state 2 sets NO.
		listener.onQueryInventoryFinished(new IabResult(0, "ok"), holding(0));
		assertEquals(CheckState.YES, HttpListenerUtil.checkState);
		assertFalse(purchaseItemShown(main));

		listener.onQueryInventoryFinished(new IabResult(0, "ok"), holding(2));
		assertEquals(CheckState.NO, HttpListenerUtil.checkState);
	}

	@Test
	public void purchaseResultsSetTheLicence() {
		MainActivity main = Screens.openMain();
		PurchaseListener listener = new PurchaseListener(main);
		// Code 7 counts as licensed even without a Purchase object.
		listener.onIabPurchaseFinished(new IabResult(7, "already owned"), null);
		assertEquals(CheckState.YES, HttpListenerUtil.checkState);

		// The state is reset so the cancelled result can be seen to leave it at NO.
		HttpListenerUtil.checkState = CheckState.NO;
		listener.onIabPurchaseFinished(new IabResult(1, "cancelled"), null);
		assertEquals(CheckState.NO, HttpListenerUtil.checkState);

		listener.onIabPurchaseFinished(new IabResult(0, "ok"), new Purchase(LICENCE, 0));
		assertEquals(CheckState.YES, HttpListenerUtil.checkState);
		assertEquals(main.getString(R.string.thanks_for_purchase), ShadowToast.getTextOfLatestToast());
	}
}
