/*
 * Tests the settings screen opened from the main screen's menu item 1 and how the main screen
 * applies its values. open() builds Settings from the queued intent but leaves that intent queued.
 * returns() then consumes the intent and delivers a cancelled result to the main screen, the point
 * at which changed values are expected to take effect. JUnit builds a new instance per test, so
 * each test gets its own main screen from the field.
 */
package com.be.android.gpslocationlite;

import static com.be.android.gpslocationlite.GpsLocationLiteTest.fix;
import static com.be.android.gpslocationlite.GpsLocationLiteTest.interval;
import static com.be.android.gpslocationlite.GpsLocationLiteTest.row;
import static com.be.android.gpslocationlite.GpsLocationLiteTest.store;
import static com.be.android.gpslocationlite.GpsLocationLiteTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();

	/** Opens Settings from the main screen's menu; returns() hands its result back. */
	private Settings open() {
		shadowOf(app).clickMenuItem(1);
		// peekNextStartedActivity leaves the intent in the queue, so returns() can still take it
		// with getNextStartedActivity.
		return Robolectric.buildActivity(Settings.class, shadowOf(app).peekNextStartedActivity()).setup().get();
	}

	private void returns() {
		// The result code is RESULT_CANCELED, yet the tests expect the main screen to reread the
		// settings, so that reload must not depend on RESULT_OK.
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
	}

	@Test
	public void settingsOpenOnlyWhileGpsIsOff() {
		app.findViewById(R.id.btnGPS).performClick();
		shadowOf(app).clickMenuItem(1);
		assertEquals("First turn GPS OFF", ShadowToast.getTextOfLatestToast());
		// While GPS is on, the menu item is expected only to show a toast and to start nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		app.findViewById(R.id.btnGPS).performClick();
		Settings settings = open();
		for (String key : new String[] {"provider", "gps_interval", "min_distance", "max_distance", "max_altitude", "visible_gps_items", "track_number"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		assertEquals("10", ((ListPreference) settings.findPreference("gps_interval")).getValue());
	}

	@Test
	public void changedValuesTakeEffectOnReturn() {
		store(3, "1");
		Settings settings = open();
		((EditTextPreference) settings.findPreference("visible_gps_items")).setText("2");
		((EditTextPreference) settings.findPreference("track_number")).setText("7");
		((ListPreference) settings.findPreference("provider")).setValue("1");
		returns();

		ListView list = app.findViewById(R.id.lvwData);
		assertEquals(2, list.getCount());
		app.findViewById(R.id.btnGPS).performClick();
		assertEquals(Color.RED, ((TextView) app.findViewById(R.id.txtLatitude)).getCurrentTextColor());
		fix(app, LocationManager.NETWORK_PROVIDER, 48.2, 500);
		assertEquals("48.2", text(app, R.id.txtLatitude));
		interval();
		// The new point gets id 4 after the three stored ones and carries track number 7 from the
		// settings.
		assertTrue(row(list, 0).startsWith("4, "));
		assertTrue(row(list, 0).endsWith(", 7, 500\n48.2, 11.5"));
	}

	@Test
	public void emptiedValuesGoBackToTheirDefaults() {
		store(22, "1");
		Settings settings = open();
		((EditTextPreference) settings.findPreference("min_distance")).setText("");
		((EditTextPreference) settings.findPreference("visible_gps_items")).setText("");
		returns();

		assertEquals(20, ((ListView) app.findViewById(R.id.lvwData)).getCount());
		// Emptied entries are expected to be written back as their defaults, 5 and 20, so 22
		// stored points again show 20 rows.
		assertEquals("5", PreferenceManager.getDefaultSharedPreferences(app).getString("min_distance", null));
		assertEquals("20", PreferenceManager.getDefaultSharedPreferences(app).getString("visible_gps_items", null));
	}
}
