/*
 * Saves one setting for the current user through USER_SETTINGS.set, then reads settings back by
 * key with read. read requests a single key and blocks until the callback delivers the list,
 * asserting OK inside that callback. The test checks three things: the saved value comes back, a
 * key that was never set gives an empty list, and after a second user signs up the first user's
 * setting is not visible.
 */
package com.selsadex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsadex.TestSupport;
import com.selsadex.cloud.objects.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** J38: the current user's settings are saved on the server and read back by their keys. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

	static List<UserSettings> read(String key) throws Exception {
		final AtomicReference<List<UserSettings>> read = new AtomicReference<>();
		CloudServices.get().USER_SETTINGS.get(Collections.singletonList(key), (signal, list) -> {
			assertEquals(CloudSignals.OK, signal);
			read.set(list);
		});
		TestSupport.waitUntil(() -> read.get() != null);
		return read.get();
	}

	@Test
	public void settingsSetThenReadBackOnlyForTheirOwner() throws Exception {
		TestSupport.signUp("Lin", "Mei");
		final UserSettings setting = new UserSettings();
		setting.put("key", "pref_key_push_notification");
		setting.put("value", false);
		final AtomicReference<CloudSignals> set = new AtomicReference<>();
		CloudServices.get().USER_SETTINGS.set(Collections.singletonList(setting), set::set);
		// Both an OK signal and an assigned objectId are required, so the row is saved before any
		// read.
		TestSupport.waitUntil(() -> set.get() == CloudSignals.OK && setting.getObjectId() != null);

		List<UserSettings> mine = read("pref_key_push_notification");
		assertEquals(1, mine.size());
		assertFalse(mine.get(0).getBoolean("value"));
		// An unset key yields an empty list, not null.
		assertTrue(read("pref_key_no_image_mode").isEmpty());

		TestSupport.signUp("Wang", "Bo");
		assertTrue(read("pref_key_push_notification").isEmpty());
	}
}
