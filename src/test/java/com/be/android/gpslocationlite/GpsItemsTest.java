/*
 * Drives the GPS-Items list screen through Robolectric, reaching it the way a user does from the
 * main screen's menu, after filling the shared database with store() from GpsLocationLiteTest. The
 * tests check paging in steps of twenty, deleting one row or all rows, refresh, the swipe and menu
 * ways to close, and the GPX export written to external storage. The helpers text(), row() and
 * dialog() read the header text, the list rows and the newest alert dialog.
 */
package com.be.android.gpslocationlite;

import static com.be.android.gpslocationlite.GpsLocationLiteTest.dialog;
import static com.be.android.gpslocationlite.GpsLocationLiteTest.row;
import static com.be.android.gpslocationlite.GpsLocationLiteTest.store;
import static com.be.android.gpslocationlite.GpsLocationLiteTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsItemsTest {

	/** Opens GPS-Items as the main screen's menu does. */
	private static GpsItems open() {
		// Menu item 0 of the main screen queues an intent for GpsItems, and building the activity
		// from that intent matches a real launch instead of starting it bare.
		GpsLocationLite app = Robolectric.buildActivity(GpsLocationLite.class).setup().get();
		shadowOf(app).clickMenuItem(0);
		return Robolectric.buildActivity(GpsItems.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void pagesThroughAllPointsOldestFirst() {
		store(45, "1");
		GpsItems items = open();
		ListView list = items.findViewById(R.id.lvwData);
		// With 45 points and pages of twenty, the first page spans 1-20, and the oldest point, id
		// 1, is the first row.
		assertEquals("GPS-Items: 45   Position: 1-20", text(items, R.id.txtInfo));
		assertEquals(20, list.getCount());
		assertTrue(row(list, 0).startsWith("1, 2026-01-01 10:00:00, 1, 100"));

		items.findViewById(R.id.btnNext).performClick();
		assertEquals("GPS-Items: 45   Position: 21-40", text(items, R.id.txtInfo));
		items.findViewById(R.id.btnNext).performClick();
		// The third page holds only 45 - 40 = 5 rows, so the range ends at 45 rather than 60, and
		// a further Next leaves it unchanged.
		assertEquals("GPS-Items: 45   Position: 41-45", text(items, R.id.txtInfo));
		assertEquals(5, list.getCount());
		assertTrue(row(list, 0).startsWith("41, "));
		items.findViewById(R.id.btnNext).performClick();
		assertEquals("GPS-Items: 45   Position: 41-45", text(items, R.id.txtInfo));

		items.findViewById(R.id.btnBack).performClick();
		assertEquals("GPS-Items: 45   Position: 21-40", text(items, R.id.txtInfo));
		assertTrue(row(list, 0).startsWith("21, "));
		// The test expects the activity to be left with no managed cursors after paging back and
		// forth.
		assertTrue(shadowOf(items).getManagedCursors().isEmpty());
	}

	@Test
	public void emptyTableShowsNoPosition() {
		// An empty table is expected to use a different header layout, with a comma and a 0-0
		// range instead of the spaced position text.
		assertEquals("GPS-Items: 0, Position: 0-0", text(open(), R.id.txtInfo));
	}

	@Test
	public void swipeRightAndMenuCloseFinish() {
		GpsItems items = open();
		// A drag from x=100 to x=300 on the same height is a rightward swipe of 200 px, which is
		// expected to close the screen, just as menu item 3 does.
		items.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
		items.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 400, 0));
		assertTrue(items.isFinishing());

		GpsItems closed = open();
		shadowOf(closed).clickMenuItem(3);
		assertTrue(closed.isFinishing());
	}

	@Test
	public void deletingTheOnlyRowOfTheLastPageStepsBack() {
		store(41, "1");
		GpsItems items = open();
		// Two Next clicks reach the third page, which for 41 points holds only point 41.
		items.findViewById(R.id.btnNext).performClick();
		items.findViewById(R.id.btnNext).performClick();
		ListView list = items.findViewById(R.id.lvwData);

		list.performItemClick(null, 0, 0);
		assertEquals("Item ID: 41", shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(0);

		// Deleting point 41 leaves 40 points, so a third page would start past the end, and the
		// screen is expected to step back to 21-40.
		assertEquals("GPS-Items: 40   Position: 21-40", text(items, R.id.txtInfo));
		assertEquals(20, list.getCount());
		assertTrue(row(list, 0).startsWith("21, "));
	}

	@Test
	public void refreshAndDeleteAll() {
		store(3, "1");
		GpsItems items = open();
		// These two points are added after the screen has loaded, so only the refresh from menu
		// item 0 brings the count to 3 + 2 = 5.
		store(2, "1");
		shadowOf(items).clickMenuItem(0);
		assertEquals("GPS-Items: 5   Position: 1-5", text(items, R.id.txtInfo));
		assertEquals(5, ((ListView) items.findViewById(R.id.lvwData)).getCount());

		shadowOf(items).clickMenuItem(2);
		assertEquals("Are you sure?", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the deletion and list reload queued by the dialog button
		// finish before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) items.findViewById(R.id.lvwData)).getCount());
	}

	@Test
	public void exportWritesEachTrackAsASegment() throws Exception {
		store(2, "1");
		store(1, "2");
		GpsItems items = open();
		// Menu item 1 exports, and both tracks are expected inside one trk element, each with its
		// own name and trkseg, and the points in stored order.
		shadowOf(items).clickMenuItem(1);

		// Each test starts with empty storage, so exactly one file is expected, named after the
		// export time.
		File[] files = new File(Environment.getExternalStorageDirectory(), "GPS-Location").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("gps-location_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.gpx"));
		// Latitude keeps its stored text, elevation gets seven decimals, and the stored local time
		// becomes an ISO time with a Z suffix.
		String point = "<trkpt lat=\"%s\" lon=\"11.5\">\n<ele>100.0000000</ele>\n<time>2026-01-01T10:%s:00Z</time>\n</trkpt>\n";
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"GPS Location - http://www.trailmark.example\">\n<trk>\n"
				+ "<name>Track 1</name>\n<trkseg>\n" + String.format(point, "48.000", "00") + String.format(point, "48.001", "01")
				+ "</trkseg>\n<name>Track 2</name>\n<trkseg>\n" + String.format(point, "48.000", "00")
				+ "</trkseg>\n</trk>\n</gpx>", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
		assertEquals("GPX-File saved on SD-Card\n" + files[0].getName(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportWithNoPointsWritesNothing() {
		shadowOf(open()).clickMenuItem(1);
		// With no points, the export is expected to create not even the folder and to show a
		// dialog instead.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "GPS-Location").exists());
		assertEquals("No GPS-Item in the Database", shadowOf(dialog()).getMessage().toString());
	}
}
