package com.selsadex.parcelable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parcelables handed between screens come back as they were written, hollow or not, nested or null. */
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
	public void topicsAndNestedValuesSurviveAParcel() {
		ParcelableTopic hollow = roundTrip(new ParcelableTopic("t1"), ParcelableTopic.CREATOR);
		assertTrue(hollow.isHollow());
		assertEquals("t1", hollow.getId());

		ParcelableTopic full = roundTrip(new ParcelableTopic("t2", "Cats", "http://x/c.png", "About cats", 4, 9),
				ParcelableTopic.CREATOR);
		assertFalse(full.isHollow());
		assertEquals("Cats", full.getTitle());
		assertEquals(9, full.getFollowCount());

		assertEquals("Cat with name Tom of age 3 is owned by nobody.",
				roundTrip(new ParcelableCat(3, "Tom", null), ParcelableCat.CREATOR).toString());
		assertEquals("Cat with name Tom of age 3 is owned by Ann.",
				roundTrip(new ParcelableCat(3, "Tom", new ParcelableOwner(30, "Ann")), ParcelableCat.CREATOR).toString());
	}
}
