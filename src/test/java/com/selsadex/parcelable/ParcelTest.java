package com.selsadex.parcelable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Topics and users handed between screens come back as they were written, hollow or not, nested values or null. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	private static <T> T roundTrip(Parcelable p, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		T back = creator.createFromParcel(parcel);
		assertEquals("all read", parcel.dataSize(), parcel.dataPosition());
		parcel.recycle();
		return back;
	}

	@Test
	public void topicsAndUsersSurviveAParcel() {
		ParcelableTopic hollow = roundTrip(new ParcelableTopic("t1"), ParcelableTopic.CREATOR);
		assertTrue(hollow.isHollow());
		assertEquals("t1", hollow.getId());

		ParcelableTopic full = roundTrip(new ParcelableTopic("t2", "Cats", "http://x/c.png", "About cats", 4, 9),
				ParcelableTopic.CREATOR);
		assertFalse(full.isHollow());
		assertEquals("Cats", full.getTitle());
		assertEquals(9, full.getFollowCount());

		// A full user whose stats are loaded and whose details are not (both are optional).
		ParcelableUser user = roundTrip(new ParcelableUser("u1", "Wang", "Fang", "WangFang", "", "", "", "", "", null,
				1, false, 3, 9, null, new ParcelableUserStats(2, 4, 6, 8)), ParcelableUser.CREATOR);
		assertEquals("WangFang", user.getFullName());
		assertEquals(9, user.getFollowerCount());
		assertFalse(user.hasDetails());
		assertEquals(8, user.getCommentCount());

		// Details without a birth date keep it unset.
		assertNull(roundTrip(new ParcelableUserDetail("About me", null, null, null, null, null),
				ParcelableUserDetail.CREATOR).getBirthDate());
	}
}
