/*
 * Writes an AppsListItem into a Parcel, reads it back through CREATOR and checks that each
 * constructor value survives the round trip.
 */
package com.taldera.antivirus.security.android2016.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsListItemTest {

	@Test
	public void parcelKeepsEverythingButTheIcon() {
		Parcel parcel = Parcel.obtain();
		// The arguments map as the checks below show: package, name, cache size 12, app size 34,
		// version, system app false, blacklisted true.
		new AppsListItem("com.example.game", "Game", 12L, 34L, "1.2", false, true)
				.writeToParcel(parcel, 0);
		// Writing leaves the position at the end of the data, so without rewinding, reading would
		// start past it.
		parcel.setDataPosition(0);
		AppsListItem item = AppsListItem.CREATOR.createFromParcel(parcel);
		assertEquals("com.example.game", item.getPackageName());
		assertEquals("Game", item.getApplicationName());
		assertEquals("1.2", item.getApplicationVersion());
		assertEquals(12L, item.getCacheSize());
		assertEquals(34L, item.getAppSize());
		assertFalse(item.getIsSystemApp());
		assertTrue(item.getIsBlackListedApp());
	}
}
