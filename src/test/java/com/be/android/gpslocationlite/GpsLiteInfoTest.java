/*
 * Checks that menu item 3 of the main screen starts the info screen and that this screen shows the
 * description string.
 */
package com.be.android.gpslocationlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsLiteInfoTest {

	@Test
	public void menuInfoShowsTheDescription() {
		GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();
		shadowOf(app).clickMenuItem(3);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(GpsLiteInfo.class.getName(), started.getComponent().getClassName());

		GpsLiteInfo info = Robolectric.buildActivity(GpsLiteInfo.class, started).setup().get();
		ViewGroup content = info.findViewById(android.R.id.content);
		// The description is found by position, as child 1 of the layout's root view, so
		// reordering the info layout breaks this lookup.
		TextView description = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
		assertEquals(info.getString(R.string.infoDescription), description.getText().toString());
	}
}
