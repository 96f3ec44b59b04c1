package com.obtenia.httplistenerfortasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void opensWithTitleEmptyListAndStartDisabled() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.getTitle().toString().startsWith(activity.getString(R.string.app_name) + " - "));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list).getVisibility());
		Button start = activity.findViewById(R.id.startStopButton);
		assertEquals(activity.getString(R.string.startServer), start.getText().toString());
		assertFalse(start.isEnabled());
	}
}
