/*
 * Walks the filter screens the way a user would: add a filter from a port's screen, type bad
 * fields, edit a filter, delete one, and hit the licence limit. It checks the toast or dialog
 * shown each time and what ends up stored. Results pass back from PortFilterActivity to
 * PortToMonitorActivity, and then to MainActivity, through Screens.handBack. A change reaches the
 * store only after the port screen's own OK or Update button is pressed.
 */
package com.obtenia.httplistenerfortasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterScreensTest {
	/**
	 * The URI and body are regexes while the query is plain, so the edit test can check that each
	 * checkbox loads in its own state.
	 */
	private final RequestFilter stored = new RequestFilter(8080, "f1", "10.0.0.1", "/a.*", true, "POST", "x=1", false, "hello", true);

	/** Opens the stored port's screen from the main screen, as a long-press on its row does. */
	private static PortToMonitorActivity editPort(MainActivity main) {
		return Screens.openFirstRow(main, R.id.lstListeners, PortToMonitorActivity.class);
	}

	/**
	 * Reads the first filter of the first stored port, which is the only port these tests store.
	 */
	private static RequestFilter storedFilter() {
		return (RequestFilter) ((PortListener) Screens.ports().getPorts().get(0)).getFilters().get(0);
	}

	@Test
	public void addAppendsTheFilterAndThePortStoresIt() {
		MainActivity main = Screens.openMain();
		shadowOf(main).clickMenuItem(R.id.menu_add);
		PortToMonitorActivity portScreen = Screens.openStarted(main, PortToMonitorActivity.class);
		shadowOf(portScreen).clickMenuItem(R.id.menu_add_filter);
		PortFilterActivity filterScreen = Screens.openStarted(portScreen, PortFilterActivity.class);
		Screens.type(filterScreen, R.id.whichName, "f1");
		Screens.type(filterScreen, R.id.query, "x=1");
		Screens.press(filterScreen, R.id.btnOk);
		// The filter screen's result goes back to the port screen before anything is stored; at
		// that point only the port screen's list holds the filter.
		Screens.handBack(portScreen, filterScreen);

		assertEquals(portScreen.getString(R.string.filter_added), ShadowToast.getTextOfLatestToast());
		assertEquals("f1", Screens.rows(portScreen, R.id.lstFilters).get(0).get("nameText"));
		// The port number is typed only after the filter is added, and the stored filter's id
		// later reads 8080, so the id comes from the port when the port is saved.
		Screens.type(portScreen, R.id.whichPort, "8080");
		Screens.press(portScreen, R.id.btnOk);
		Screens.handBack(main, portScreen);
		RequestFilter filter = storedFilter();
		assertEquals("f1", filter.getName());
		assertEquals(8080, filter.getId());
		assertEquals("x=1", filter.getQueryFilter());
		// The method spinner was never touched, and that stores an empty method filter.
		assertEquals("", filter.getMethodFilter());
	}

	@Test
	public void badFieldsAreRefusedWithTheirToast() {
		Screens.storePort(8080, true, stored);
		PortToMonitorActivity portScreen = editPort(Screens.openMain());
		// The filter screen is built on its own with no intent extras, and each bad entry is tried
		// on it in turn.
		PortFilterActivity screen = Robolectric.buildActivity(PortFilterActivity.class).setup().get();
		// each row: a field and what goes in it, the toast expected, then more fields; a field keeps its text for later rows
		Object[][] cases = {{R.id.whichName, " ", R.string.bad_filter_name}, {R.id.whichName, "a-b", R.string.invalidFilterName},
				{R.id.whichName, "f1", R.string.nameAlreadyInUse}, {R.id.whichName, "f2", R.string.empty_filter},
				{R.id.sender, "10.0.0", R.string.invalid_sender}, {R.id.sender, "", R.string.invalid_uri, R.id.uri, "/a b"},
				{R.id.chkUriRegEx, true, R.string.invalid_uri_regex, R.id.uri, "(a"},
				{R.id.uri, "", R.string.invalid_query_regex, R.id.query, "(a", R.id.chkQueryRegEx, true},
				{R.id.query, "", R.string.invalid_body_regex, R.id.body, "[a", R.id.chkBodyRegEx, true}};
		for (Object[] badField : cases) {
			// The index steps 0, 3, 5, 7: after the first field/value pair it skips index 2, which
			// holds the expected toast. For example, {uri, "", invalid_query_regex, query, "(a",
			// chkQueryRegEx, true} clears the URI left bad by the row before, types "(a" and ticks
			// the query regex box.
			for (int i = 0; i < badField.length; i += i == 0 ? 3 : 2) {
				if (badField[i + 1] instanceof Boolean) Screens.tick(screen, (Integer) badField[i], (Boolean) badField[i + 1]);
				else Screens.type(screen, (Integer) badField[i], (String) badField[i + 1]);
			}
			Screens.press(screen, R.id.btnOk);
			assertEquals(screen.getString((Integer) badField[2]), ShadowToast.getTextOfLatestToast());
			// A screen that is not finishing has refused the entry and stayed open.
			assertFalse(screen.isFinishing());
		}
		// None of the refused entries reached the port, which still holds only the stored filter.
		assertEquals(1, portScreen.getListener().getFilters().size());
	}

	@Test
	public void unlicensedSecondFilterGetsTheLicenceDialog() {
		Screens.storePort(8080, true, stored);
		PortToMonitorActivity portScreen = editPort(Screens.openMain());
		// With a filter already stored, asking for another shows the licence dialog, whose message
		// starts with more_than_one_filter.
		shadowOf(portScreen).clickMenuItem(R.id.menu_add_filter);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.startsWith(portScreen.getString(R.string.more_than_one_filter)));
	}

	@Test
	public void editLoadsEveryFieldAndUpdateReplacesInPlace() {
		Screens.storePort(8080, true, stored);
		MainActivity main = Screens.openMain();
		PortToMonitorActivity portScreen = editPort(main);
		PortFilterActivity screen = Screens.openFirstRow(portScreen, R.id.lstFilters, PortFilterActivity.class);
		// When editing, the name field is disabled, so the name cannot change.
		assertFalse(screen.findViewById(R.id.whichName).isEnabled());
		String[] shown = new String[4];
		int[] fields = {R.id.sender, R.id.uri, R.id.query, R.id.body};
		for (int i = 0; i < fields.length; i++) shown[i] = ((EditText) screen.findViewById(fields[i])).getText().toString();
		assertEquals("10.0.0.1 /a.* x=1 hello", String.join(" ", shown));
		assertTrue(((CheckBox) screen.findViewById(R.id.chkUriRegEx)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.chkQueryRegEx)).isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.chkBodyRegEx)).isChecked());
		assertEquals("POST", ((Spinner) screen.findViewById(R.id.spinMethod)).getSelectedItem());

		Screens.type(screen, R.id.query, "y=2");
		Screens.press(screen, R.id.btnUpdate);
		Screens.handBack(portScreen, screen);
		assertEquals(portScreen.getString(R.string.filter_modified), ShadowToast.getTextOfLatestToast());
		// The port screen's Update writes the changed filter to the store; until then only the
		// port screen held it.
		Screens.press(portScreen, R.id.btnUpdate);
		Screens.handBack(main, portScreen);
		RequestFilter filter = storedFilter();
		assertEquals("y=2", filter.getQueryFilter());
		// Fields that were not retyped keep their loaded values, so the filter is replaced in
		// place rather than rebuilt from blanks.
		assertEquals("hello", filter.getBodyFilter());
		assertEquals("POST", filter.getMethodFilter());
	}

	@Test
	public void deleteAfterConfirmationRemovesTheFilter() {
		Screens.storePort(8080, true, stored);
		MainActivity main = Screens.openMain();
		PortToMonitorActivity portScreen = editPort(main);
		PortFilterActivity screen = Screens.openFirstRow(portScreen, R.id.lstFilters, PortFilterActivity.class);
		Screens.press(screen, R.id.btnDelete);
		// Delete asks first; the filter goes only after Screens.confirm() accepts the dialog.
		Screens.confirm();
		Screens.handBack(portScreen, screen);
		assertTrue(Screens.rows(portScreen, R.id.lstFilters).isEmpty());

		// The row disappears at once, but the stored port loses the filter only after the port
		// screen is updated.
		Screens.press(portScreen, R.id.btnUpdate);
		Screens.handBack(main, portScreen);
		List<?> filters = ((PortListener) Screens.ports().getPorts().get(0)).getFilters();
		assertTrue(filters.isEmpty());
	}
}
