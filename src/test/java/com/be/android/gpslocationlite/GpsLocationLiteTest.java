/*
 * Tests the main screen and provides the shared helpers that the other test classes import.
 * store() writes points through the app's own addItemDB into a database that lasts for the rest of
 * a test. text(), row() and dialog() read what the screen shows, and fix() with interval()
 * simulate a GPS fix and let one logging interval pass. The tests cover the newest-first list with
 * its distance and time totals, the GPS toggle, track logging with its filters, deleting one or
 * all points, and the two ways to open GPS-Items.
 */
package com.be.android.gpslocationlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GpsLocationLiteTest {

	/** Stores n points of a track, 0.001 degrees of latitude (111.3 m) and a minute apart, through the app's own code. */
	static void store(int n, String track) {
		// This activity instance only writes, and the database it fills is what activities built
		// later in the same test read.
		GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();
		for (int i = 0; i < n; i++) {
			// Point i gets minute i and latitude 48 + 0.001·i, and Locale.US keeps the decimal
			// point a dot whatever the default locale. Arguments run time, track, altitude,
			// latitude, longitude, then an empty last value.
			app.addItemDB(String.format(Locale.US, "2026-01-01 10:%02d:00", i), track, "100",
					String.format(Locale.US, "%.3f", 48 + i * 0.001), "11.5", "");
		}
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String row(ListView list, int position) {
		// Idling first lets queued list updates reach the adapter, and getView with a null convert
		// view builds a fresh row to read.
		shadowOf(Looper.getMainLooper()).idle();
		TextView view = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text);
		return view.getText().toString();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void fix(GpsLocationLite app, String provider, double latitude, double altitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(11.5);
		location.setAltitude(altitude);
		location.setSpeed(10f);
		location.setTime(System.currentTimeMillis());
		// Both wall-clock and elapsed-realtime stamps are set so the fix carries current times.
		// simulateLocation then hands it to the listeners of that provider, and idling delivers it
		// on the main thread.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void interval() {
		// Ten seconds matches the default gps_interval of 10 that SettingsTest checks, so each
		// call lets one logging tick run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	@Test
	public void startListsNewestPointsWithTotals() {
		store(22, "1");
		GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();
		ListView list = app.findViewById(R.id.lvwData);

		// With the default of 20 visible items, 22 points show ids 22 down to 3, newest first.
		assertEquals(20, list.getCount());
		assertEquals("22, 2026-01-01 10:21:00, 1, 100\n48.021, 11.5", row(list, 0));
		assertEquals("3, 2026-01-01 10:02:00, 1, 100\n48.002, 11.5", row(list, 19));
		// The distance sums 21 gaps of 0.001° latitude, about 111.3 m each, so 21 × 0.1113 ≈ 2.337
		// km; the time spans 10:00 to 10:21.
		assertEquals("2.337 km", text(app, R.id.txtDistance));
		assertEquals("00:21:00", text(app, R.id.txtTime));
		assertTrue(shadowOf(app).getManagedCursors().isEmpty());
	}

	@Test
	public void startListsMoreThanAHundredPointsWhenSetToShowThem() {
		store(120, "1");
		// Setting visible_gps_items above the 120 stored points shows every point, with the
		// oldest, id 1, as the last row.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("visible_gps_items", "150").commit();
		GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();
		ListView list = app.findViewById(R.id.lvwData);

		assertEquals(120, list.getCount());
		assertTrue(row(list, 119).startsWith("1, "));
	}

	@Test
	public void gpsToggleShowsFixesUntilOff() {
		GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();
		app.findViewById(R.id.btnGPS).performClick();
		assertEquals("Waiting for GPS fix...", text(app, R.id.txtLatitude));

		fix(app, LocationManager.GPS_PROVIDER, 48.1, 512.7);
		assertEquals("48.1", text(app, R.id.txtLatitude));
		assertEquals("11.5", text(app, R.id.txtLongitude));
		// 512.7 m is expected without decimals as 512 m, and the set speed of 10 m/s becomes 10 ×
		// 3.6 = 36.00 km/h.
		assertEquals("512 m", text(app, R.id.txtAltitude));
		assertEquals("36.00 km/h", text(app, R.id.txtSpeed));

		app.findViewById(R.id.btnGPS).performClick();
		// After the second click turns GPS off, a further fix must not change the shown latitude.
		fix(app, LocationManager.GPS_PROVIDER, 48.2, 600);
		assertEquals("48.1", text(app, R.id.txtLatitude));
	}

	@Test
	public void trackLoggingStoresAFixEachInterval() {
		GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();
		ListView list = app.findViewById(R.id.lvwData);
		app.findViewById(R.id.btnGPS).performClick();

		fix(app, LocationManager.GPS_PROVIDER, 48.1, 500);
		interval();
		// The first tick after a fix stores it. The second fix is 0.001° (about 111 m) away, so it
		// is stored too.
		assertEquals(1, list.getCount());
		fix(app, LocationManager.GPS_PROVIDER, 48.101, 500);
		interval();

		assertEquals(2, list.getCount());
		assertTrue(row(list, 0).startsWith("2, "));
		assertTrue(row(list, 0).endsWith(", 1, 500\n48.101, 11.5"));
		assertEquals("0.111 km", text(app, R.id.txtDistance));
		// The test expects zero elapsed time for the two logged points, even though ten simulated
		// seconds pass between them.
		assertEquals("00:00:00", text(app, R.id.txtTime));
	}

	@Test
	public void trackLoggingSkipsShortMovesHighAltitudesAndJumps() {
		GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();
		ListView list = app.findViewById(R.id.lvwData);
		app.findViewById(R.id.btnGPS).performClick();
		fix(app, LocationManager.GPS_PROVIDER, 48.1, 500);
		interval();

		fix(app, LocationManager.GPS_PROVIDER, 48.10002, 500); // 2 m, under the minimum distance
		interval();
		fix(app, LocationManager.GPS_PROVIDER, 48.101, 2500); // above the maximum altitude
		interval();
		fix(app, LocationManager.GPS_PROVIDER, 48.15, 500); // 5.4 km, farther than the maximum distance
		interval();
		assertEquals(1, list.getCount());

		// 48.151 lies far from the only stored point at 48.1, yet it is stored. The test therefore
		// expects the jump check to measure from the preceding fix at 48.15, about 111 m away.
		fix(app, LocationManager.GPS_PROVIDER, 48.151, 500);
		interval();
		assertEquals(2, list.getCount());
		assertTrue(row(list, 0).endsWith("48.151, 11.5"));
	}

	@Test
	public void tappingARowDeletesThatPoint() {
		store(3, "1");
		GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();
		ListView list = app.findViewById(R.id.lvwData);

		list.performItemClick(null, 0, 0);
		// Rows run newest first, so row 0 is point 3. Choosing the dialog's first item deletes it,
		// and the totals are then recomputed from points 1 and 2.
		assertEquals("Item ID: 3", shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(0);

		assertEquals(2, list.getCount());
		assertEquals("2, 2026-01-01 10:01:00, 1, 100\n48.001, 11.5", row(list, 0));
		assertEquals("0.111 km", text(app, R.id.txtDistance));
		assertEquals("00:01:00", text(app, R.id.txtTime));
	}

	@Test
	public void menuDeleteEmptiesTheTableAfterYes() {
		store(3, "1");
		GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();

		shadowOf(app).clickMenuItem(2);
		assertEquals("Are you sure?", shadowOf(dialog()).getMessage().toString());
		// Idling runs the deletion queued by the Yes button before the list and totals are
		// checked.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, ((ListView) app.findViewById(R.id.lvwData)).getCount());
		assertEquals("", text(app, R.id.txtDistance));
		// With the table empty, a second delete request is expected to show a message instead of
		// the confirmation.
		shadowOf(app).clickMenuItem(2);
		assertEquals("No GPS-Item in the Database", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void menuAndSwipeLeftOpenGpsItems() {
		GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();
		shadowOf(app).clickMenuItem(0);
		assertEquals(GpsItems.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A drag from x=300 to x=100 is a leftward swipe, which is expected to open GPS-Items just
		// as menu item 0 does.
		app.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0));
		app.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 400, 0));
		assertEquals(GpsItems.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
