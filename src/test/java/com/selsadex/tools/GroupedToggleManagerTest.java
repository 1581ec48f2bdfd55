/*
 * Tests GroupedToggleManager with two toggle buttons: checking one button unchecks the other, and
 * each user-driven change is reported once to the listener. The events are recorded as strings and
 * compared in order at the end. setStates with false as its second argument sets the buttons
 * without adding any event.
 */
package com.selsadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The up and down buttons of the vote dialog: one at most is checked, each change is reported once. */
@RunWith(RobolectricTestRunner.class)
public class GroupedToggleManagerTest {

	@Test
	public void selectReplaceAndCancelAreReportedOnce() {
		ToggleButton up = new ToggleButton(RuntimeEnvironment.getApplication());
		ToggleButton down = new ToggleButton(RuntimeEnvironment.getApplication());
		final List<String> events = new ArrayList<>();
		GroupedToggleManager manager = new GroupedToggleManager(new ToggleButton[] {up, down});
		manager.setOnInteractedListener(new GroupedToggleManager.OnInteractedListener() {
			@Override public void onSelected(int pos) { events.add("selected " + pos); }
			@Override public void onCanceled(int pos) { events.add("canceled " + pos); }
			@Override public void onReplaced(int oldPos, int newPos) { events.add("replaced " + oldPos + ">" + newPos); }
		});

		up.setChecked(true);
		// Checking the second button while the first is checked unchecks the first and is reported
		// as one replacement, not as a cancel followed by a select.
		down.setChecked(true);
		assertFalse(up.isChecked());
		down.setChecked(false);
		// The list holds three events: select 0, replace 0 by 1, cancel 1. setStates adds no
		// fourth event, although it checks the first button.
		manager.setStates(new boolean[] {true, false}, false);

		assertTrue(up.isChecked());
		assertEquals("[selected 0, replaced 0>1, canceled 1]", events.toString());
	}
}
