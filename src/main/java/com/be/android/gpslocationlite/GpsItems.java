/*
 * Shows the rows of a local SQLite table of GPS fixes one page at a time in a ListView, and lets
 * the user delete single rows, export all rows as a GPX file or drop and recreate the table. The
 * page is kept in shared fields: SqlItemPosition is the zero-based offset used in the query,
 * SqlItemsVisible is the page size, SqlItems is the row count, and SqlItemPositionStart/End are
 * the one-based bounds shown in the label. SqlItems() recounts the rows, updates the label and
 * calls openDB(), which queries one page and fills lv_arr. The adapter then reads lv_arr by list
 * position. The paging buttons, the delete dialog and the menu change those fields and then call
 * the two methods again.
 */
package com.be.android.gpslocationlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GpsItems extends Activity {
	
	/**
	 * One placeholder Object per row on the current page, so the adapter's item count matches
	 * lv_arr; the shown text comes from lv_arr, not from these objects.
	 */
	private List<Object> listItems = new ArrayList<Object>();
	
	private ListItemsAdapter adapter = null;
	
	private TextView txtInfo;
	
	String username; 
	String password; 
	
	int listviewItems;

	static final String MY_DB_NAME = "gpslocationliteDb";
	static final String MY_DB_TABLE = "gpslocationlite";

	Boolean database;

	int SqlItems;
	
    String check_user_string;
    /**
     * Holds the text of each row on the current page, indexed by list position; openDB replaces it
     * with an array sized to the query result.
     */
    String[] lv_arr = new String[10000];
	int SqlItemsVisible = 30;
	/**
	 * Zero-based offset passed straight into the LIMIT clause, while Start and End are one-based
	 * for display; for example offset 20, size 20 and 45 rows show "21-40".
	 */
	int SqlItemPosition = 0;
	int SqlItemPositionStart;
	int SqlItemPositionEnd;
	
	boolean check_user_boolean = false;
	boolean internet_connection = false;
	String urlAddress = "";
	
	/**
	 * The catch blocks in GetPreferences and exportGPX show their error dialog only when this is
	 * true.
	 */
	boolean alertDialogPref = false;
	
	boolean yes_no = false;
	
	int error = 0;
    
    /**
     * Press and release coordinates, recorded by onTouchEvent for swipe detection.
     */
    float x_start = 0;
    float y_start = 0;
    float x_end = 0;
    float y_end = 0;
    
    ProgressDialog myProgressDialog = null;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gpsliteinformation);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Screen is Static
		
		// Must run before any query so that the page size and the first End value come from
		// preferences.
		GetPreferences();
		
		ListView lView = (ListView) findViewById(R.id.lvwData);
		lView.setTextFilterEnabled(true);
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Each row text starts with the _id followed directly by a comma, so the first
				// field after splitting is the id alone.
				String[] id_sub = TextUtils.split(lv_arr[position], ",");
				deleteID(id_sub[0]);
			}
		});
		
		Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener (new View.OnClickListener()  {
			public void onClick(View v) {
				// Advances only while rows remain past the current end; with 45 rows and size 20
				// at end 40, the offset becomes 40, End becomes 60 and is clamped to 45, and the
				// label reads "41-45".
				if (SqlItemPositionEnd < SqlItems) {
					SqlItemPosition = SqlItemPosition + SqlItemsVisible;
					SqlItemPositionEnd = SqlItemPosition + SqlItemsVisible;
					SqlItemPositionStart = SqlItemPosition + 1;
					
					// Same as End >= SqlItems; keeps End at most the row count on the last page.
					if((SqlItemPositionEnd + 1) > SqlItems) {
						SqlItemPositionEnd = SqlItems;
					}
					
					txtInfo = (TextView) findViewById(R.id.txtInfo);
					txtInfo.setText("GPS-Items: " + SqlItems + "   Position: " + SqlItemPositionStart + "-" + SqlItemPositionEnd);
					openDB();
					SqlItems();
				}
			}
		});
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener (new View.OnClickListener()  {
			public void onClick(View v) {
				// Steps back only when not on the first page; End is recomputed from the new
				// offset and clamped in case fewer rows remain.
				if (SqlItemPositionStart > 1) {
					SqlItemPosition = SqlItemPosition - SqlItemsVisible;
					SqlItemPositionEnd = SqlItemPosition + SqlItemsVisible;
					SqlItemPositionStart = SqlItemPosition + 1;
					
					if(SqlItemPositionEnd > SqlItems) {
						SqlItemPositionEnd = SqlItems;
					}
					
					txtInfo = (TextView) findViewById(R.id.txtInfo);
					txtInfo.setText("GPS-Items: " + SqlItems + "   Position: " + SqlItemPositionStart + "-" + SqlItemPositionEnd);
					openDB();
					// SqlItems recounts the rows and calls openDB itself, so the page is loaded
					// again with the same offset.
					SqlItems();
				}
			}
		});

		// Counts rows, sets the label and loads the first page; checkPositionText then overrides
		// the label when the table is empty.
		SqlItems();
		openDB();
		checkPositionText();
	}
	
	/**
	 * A release more than 75 pixels to the right of the press closes the activity, for example a
	 * press at x 100 and release at x 200 gives -100; every event is consumed by returning true.
	 */
	public boolean onTouchEvent(MotionEvent touchevent) {
   	    switch (touchevent.getAction()) {      
   	    	case MotionEvent.ACTION_DOWN: {
   					x_start = touchevent.getX();
   					y_start = touchevent.getY();
	   				break;
   	    	}
	   	    case MotionEvent.ACTION_UP:
	   		    x_end = touchevent.getX();
	   		    y_end = touchevent.getY();
	   		    
	   		    if (x_start - x_end < -75) {
	   		    	finish();
		      	}
	   		    break;
   	    }
   	    return true;
	}
	
	//Alert Dialog
	public void AlertDialog(String title, String note) {
	    AlertDialog.Builder ad = new AlertDialog.Builder(GpsItems.this);
	    ad.setTitle(title);
	    ad.setMessage(note);
	    ad.setPositiveButton("OK", null);
	    ad.show();
	}
	
	//Toaster
	public void toast(String note) {
	    int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(getBaseContext(), note, duration);
		toast.show();
	}
	
	//openDatabase
	public void openDB() {
		SQLiteDatabase myDB = null;

		try {
			int rowCount = 0;
			myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
			// SQLite "LIMIT a,b" skips a rows and returns at most b, so offset 40 and size 20
			// return rows 41 to 60 in _id order.
			Cursor c = myDB.rawQuery("SELECT _id, timestamp, track, altitude, latitude, longitude, upload FROM " + MY_DB_TABLE + " ORDER BY _id ASC" + " LIMIT  " + SqlItemPosition + "," + SqlItemsVisible, null);
			startManagingCursor(c);
			// Sized exactly to this page so the adapter never reads past the rows that were
			// loaded.
			lv_arr = new String[c.getCount()];

			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				String timestamp = c.getString(c.getColumnIndex("timestamp"));
				String track = c.getString(c.getColumnIndex("track"));
				String altitude = c.getString(c.getColumnIndex("altitude"));
				String latitude = c.getString(c.getColumnIndex("latitude"));
				String longitude = c.getString(c.getColumnIndex("longitude"));

				String str_id = Integer.toString(id);

				// The first line shows id, timestamp, track and altitude, and the second shows
				// latitude and longitude.
				String row = str_id + ", " + timestamp + ", " + track + ", " + altitude + "\n" + latitude + ", " + longitude;

				// Each row text begins with the _id, and the click handler and the adapter read
				// this array by list position.
				lv_arr[rowCount]  = row;
				rowCount++;
			}
			
			// A new adapter is built on each load, with one placeholder per loaded row so the list
			// length equals rowCount.
			listItems.clear();
			for (int i=0; i<rowCount; i++ ) {
				Object object = new Object();
				listItems.add(object);
			}
			
			ListView list = (ListView)findViewById(R.id.lvwData);
			adapter = new ListItemsAdapter(listItems);
			list.setAdapter(adapter);
			
			stopManagingCursor(c);
			c.close();
			checkPositionText();

		} finally {
			if (myDB != null)
			myDB.close();
		}
	}

	public void deleteID(String ID) {
		final CharSequence[] items = { "Delete ID", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Item ID: " + ID);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					// The id text came from Integer.toString on the _id, so it parses back to the
					// same integer.
					int IDint  = Integer.parseInt(ID);
					deleteItem(IDint);
					openDB();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits, or null
	 * when MD5 is unavailable.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// BigInteger with signum 1 treats the digest as unsigned, and toString(16) drops
			// leading zeros, so a digest starting with byte 0x0a yields 31 digits and the loop
			// pads it back to 32.
			String md5 = new BigInteger(1, messageDigest).toString(16);
			while ( md5.length() < 32 ) md5 = "0"+ md5;
			
			return md5;
		} 
		catch (NoSuchAlgorithmException e) {
			Log.e("MD5", e.getMessage());
			return null;
		}
	}
	
	//SQL querry lines, visible
	public void SqlItems() {
		SQLiteDatabase myDB = null;

		try {
			myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
			// Only the count is used, so the ordering has no effect here.
			Cursor c = myDB.rawQuery("SELECT _id" + " FROM " + MY_DB_TABLE + " ORDER BY _id DESC", null);
			SqlItems = c.getCount();
			c.close();
			
			//Position
			if (SqlItems > 0) {
				SqlItemPositionStart = SqlItemPosition + 1;
			}
			// For example End 20 with 15 rows becomes 15.
			if (SqlItemPositionEnd > SqlItems) {
				SqlItemPositionEnd = SqlItems;
			}
			
			txtInfo = (TextView) findViewById(R.id.txtInfo);
	        txtInfo.setText("GPS-Items: " + SqlItems + "   Position: " + SqlItemPositionStart + "-" + SqlItemPositionEnd);
			openDB();

		} finally {
			if (myDB != null) 
			myDB.close();
		}
	}

	//SQL delete
	public void deleteItem(int ID) {
		SQLiteDatabase myDB = null;

		try {
			myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
			myDB.execSQL("DELETE FROM " + MY_DB_TABLE + " WHERE _id='" + ID + "'");
			
			// SqlItems still holds the count from before the delete, so a page that showed the
			// last row shrinks its end by one.
			if (SqlItemPositionEnd == SqlItems) {
				SqlItemPositionEnd--;
			}
			
			// When the deleted row was the only one on its page, move back a page; for example 41
			// rows at "41-41" becomes End 40, then offset 20 and "21-40".
			if (SqlItemPositionStart > SqlItemPositionEnd) {
				SqlItemPosition = SqlItemPosition - SqlItemsVisible;
				SqlItemPositionEnd = SqlItemPosition + SqlItemsVisible;
				SqlItemPositionStart = SqlItemPosition + 1;
				
				if(SqlItemPositionEnd > SqlItems) {
					SqlItemPositionEnd = SqlItems;
				}
				
				openDB();
			}

			// Recounts the rows after the delete and reloads the page.
			SqlItems();
		} 
		finally {
			if (myDB != null) 
			myDB.close();
		}
		openDB();
	}
	
	/**
	 * Reads the page size from the string preference "visible_gps_items", default "20"; a
	 * non-numeric value throws inside the try, so the size keeps its field value of 30.
	 */
	private void GetPreferences() {
		try {
			SharedPreferences GpsPreferences  = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			//visible items
    	    String listviewItemsString = GpsPreferences.getString("visible_gps_items", "20");
    	    
    	    if (listviewItemsString != null && listviewItemsString.length() > 0) {
    	    	listviewItems = Integer.valueOf(listviewItemsString);
    	    }
    	    else {
    	    	listviewItems = 20;
    	    }
			
    	    SqlItemsVisible = listviewItems;
	    	// The first page's end is the page size; SqlItems later clamps it to the row count.
	    	SqlItemPositionEnd = SqlItemsVisible;
		} catch (Exception e) {
			if (alertDialogPref == true) {
				AlertDialog("GetPreferences Error:\n", e.getMessage()); 
			}
		}
	}
	
	public void checkPositionText() {
		// Start and End may hold values from an earlier page, so the label is reset to zeros when
		// no rows remain.
		if (SqlItems == 0) {
			txtInfo = (TextView) findViewById(R.id.txtInfo);
			txtInfo.setText("GPS-Items: 0, Position: 0" + "-" + 0);
		}
	}
	
	//Name Timestamp
	public static String filenameTimestamp() {
		// The pattern has no spaces or colons so the result can be used in a file name; the time
		// is in the device's local zone.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd_HH-mm-ss");
		java.util.Date currentDateTime = new Date(System.currentTimeMillis());
		String dateString = formatter.format(currentDateTime);
		return dateString; 
	}
	
	//export GPX File
	public void exportGPX() {
		try {
			// The export goes to a "GPS-Location" folder at the external storage root; mkdir
			// simply returns false when the folder already exists.
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()){
				File file = new File(root, "GPS-Location");
				file.mkdir();
				
				//File Name
				String filename = "gps-location_" + filenameTimestamp() + ".gpx";
				
				File GPSfile = new File(file, filename);
				FileWriter GPSwriter = new FileWriter(GPSfile);
				BufferedWriter out = new BufferedWriter(GPSwriter);
				
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				out.newLine();
				out.write("<gpx version=\"1.1\" creator=\"GPS Location - http://www.trailmark.example\">");
				out.newLine();
				out.write("<trk>");
				out.newLine();
				
				int count = 0;
				String newtrack = null;
				
				//SQL
				SQLiteDatabase myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
				Cursor c = myDB.rawQuery("SELECT _id, timestamp, track, altitude, latitude, longitude, upload FROM " + MY_DB_TABLE + " ORDER BY _id ASC", null);
				startManagingCursor(c);

				while (c.moveToNext()) {
					String timestamp = c.getString(c.getColumnIndex("timestamp"));
					String track = c.getString(c.getColumnIndex("track"));
					String altitude = c.getString(c.getColumnIndex("altitude"));
					String latitude = c.getString(c.getColumnIndex("latitude"));
					String longitude = c.getString(c.getColumnIndex("longitude"));

					// The space between date and time becomes "T", and a "Z" is added when the
					// time is written.
					timestamp = timestamp.replace(" ", "T");

					// Rows are in _id order, and a new segment starts whenever the track value
					// changes; on the first row newtrack is null, so the branch runs but there is
					// no open segment to close. Tracks 1,1,2 give two segments.
					if ( !track.equals(newtrack) ) {
						if (count > 0) {
							out.write("</trkseg>");
							out.newLine();
						}
						count = 0;
					}

					if (count < 1) {
						out.write("<name>Track " + track + "</name>");
						out.newLine();
						out.write("<trkseg>");
						out.newLine();
					}

					out.write("<trkpt" + " lat=\"" + latitude + "\" lon=\"" + longitude + "\">");
					out.newLine();
					// The altitude text gets a fixed fractional suffix.
					out.write("<ele>" + altitude + ".0000000</ele>");
					out.newLine();
					out.write("<time>" + timestamp + "Z</time>");
					out.newLine();
					out.write("</trkpt>");
					out.newLine();

					count++;
					newtrack = track;
				}
				stopManagingCursor(c);
				c.close();
				myDB.close();
				
				// Closes the last open segment; the menu only calls the export when the row count
				// is positive.
				out.write("</trkseg>");
				out.newLine();
				out.write("</trk>");
				out.newLine();
				out.write("</gpx>");
				out.close();
				
				toast("GPX-File saved on SD-Card" + "\n" + filename);
				
			}
			else {
				AlertDialog("Export GPX", "File couldn't save on SD-Card");
			}
		}
		catch (IOException e) {
			// IO errors are shown only when alertDialogPref is set; otherwise the export ends
			// silently.
			if (alertDialogPref == true) { 
				AlertDialog("Export GPX", e.getMessage()); } 
		}
	}
	
	//Rebuild Database Dialog
	public void DropDatabaseDialog() {
		String title = "Delete all GPS-Items";
		String note = "Are you sure?";
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(title);
		alertbox.setMessage(note);
		alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				dropDatabase();
			}
		});
		alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});
		alertbox.show();
	}
	
	//drop and Rebuild Database Dialog OK
	public void dropDatabase() {
		SQLiteDatabase myDB = null;

		try {
			myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
			// Dropping and recreating leaves an empty table with the same schema; the list is then
			// emptied and SqlItems sets the count and label to zero.
			myDB.execSQL("DROP TABLE IF EXISTS " + MY_DB_TABLE + ";");
			createDBAndDBTabled();
			
			listItems.clear();
			ListView list = (ListView)findViewById(R.id.lvwData);
			adapter = new ListItemsAdapter(listItems);
			list.setAdapter(adapter);
			SqlItems();
		}
		finally {
			if (myDB != null) 
			myDB.close();
		}
	}
	
	//New DB
	public void createDBAndDBTabled() {
		SQLiteDatabase myDB = null;
		
		try {
			myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
			// Every column except _id is text, which is why openDB and exportGPX read them with
			// getString.
			myDB.execSQL("CREATE TABLE IF NOT EXISTS " + MY_DB_TABLE + " (_id integer primary key autoincrement, timestamp varchar(20), track varchar(4), altitude varchar(5), latitude varchar(20), longitude varchar(20), upload varchar(1));");
		}
		finally {
			if (myDB != null) 
			myDB.close();
			// In the finally block, so the flag is set even when the create statement throws.
			database=true;
		}
	}
	
    // Add Menu
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The item ids 0 to 3 are the values matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Refresh").setIcon(R.drawable.ic_menu_reload);
		menu.add(0, 1, 1, "Export GPX").setIcon(R.drawable.ic_menu_save);
		menu.add(0, 2, 2, "Delete").setIcon(R.drawable.ic_menu_delete);
		menu.add(0, 3, 3, "Close").setIcon(R.drawable.ic_menu_close_clear_cancel);
		
    	return true;
	}
	
	//Menu Actions
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {	
			case 0:
				if (SqlItems > 0) {
					// Recomputes End from the current offset before reloading; SqlItems then
					// clamps it to the new count.
					SqlItemPositionEnd = SqlItemPosition + SqlItemsVisible;
					openDB();
					SqlItems();
				}
				else
				{
					AlertDialog("", "No GPS-Item in the Database");
				}
			break;
			
			case 1:
				if (SqlItems > 0) {
					exportGPX();
				}	
				else
				{
					AlertDialog("", "No GPS-Item in the Database");
				}
			break;
			
			case 2:
				// Recounts first so the delete-all choice reflects the table's current contents.
				SqlItems();
				if (SqlItems > 0) {
					DropDatabaseDialog();
				}
				else
				{
					AlertDialog("", "No GPS-Item in the Database");
				}
			break;
			
			case 3:
				finish();
			break;
		}
	    // Returns false for every item.
	    return false;
	}
	
	private class ListItemsAdapter extends ArrayAdapter<Object> {

		public ListItemsAdapter(List<Object> items) {
			super(GpsItems.this, android.R.layout.simple_list_item_1, items);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new view is inflated on every call, and its text comes from lv_arr at the same
			// position, which stays aligned because openDB fills listItems and lv_arr with the
			// same row count.
			View v = getLayoutInflater().inflate(R.layout.list_items, null);
			ViewHolder holder = new ViewHolder();
			
			holder.text = (TextView) v.findViewById(R.id.text);
			v.setTag(holder);
			holder.text.setText(lv_arr[position]);
			
			return (v);
		}

		class ViewHolder {
			TextView text;
		}
	}
}
