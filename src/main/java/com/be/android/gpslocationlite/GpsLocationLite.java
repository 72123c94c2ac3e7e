/*
 * Records location fixes into a local SQLite table, optionally posts each one to a web endpoint,
 * and shows position, speed, altitude, total distance and elapsed time on one screen. The GPS
 * toggle reads preferences, registers the location listener in Interval and starts a MyCount
 * timer. Each time the timer ends it calls logTrack, which reads the latest fix back out of the
 * text views, filters it by distance and altitude, and stores it. After every store or delete,
 * openDB rebuilds the list from the newest rows and DistanceTimeDB recomputes distance and time
 * from all stored rows. Most methods share state through the activity's fields rather than through
 * parameters.
 */
package com.be.android.gpslocationlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GpsLocationLite extends Activity {
	
	/**
	 * Holds one placeholder object per visible row, so the adapter knows the row count; the row
	 * text itself comes from lv_arr at the same position.
	 */
	private List<Object> listItems = new ArrayList<Object>();
	private ListItemsAdapter adapter = null;	
	
	static final String MY_DB_NAME = "gpslocationliteDb";
	static final String MY_DB_TABLE = "gpslocationlite";
	/**
	 * Row texts for the list, indexed by list position; openDB replaces this array with one sized
	 * to the rows it read.
	 */
	String[] lv_arr = new String[100];		

	/**
	 * Touch coordinates of the finger going down and up, compared in onTouchEvent to detect a
	 * swipe.
	 */
	float x_start = 0;
	float y_start = 0;
	float x_end = 0;
	float y_end = 0;
	
	/**
	 * Location source from the preferences: 0 requests GPS updates and 1 requests network updates;
	 * any other value registers no listener.
	 */
	int provider;
	
	boolean gps_provider;
	
	/**
	 * Timer length and location update interval in milliseconds; the preference holds seconds.
	 */
	int gpsInterval;
	/**
	 * Both distance limits are kept in kilometres, because distance returns kilometres; the
	 * preferences hold metres.
	 */
	double minDistance;
	double maxDistance;
	
	String username;
	String password;
	
	/**
	 * gps is true while the toggle is on; fix becomes true once the listener has delivered a
	 * location; upload selects whether logTrack posts each point.
	 */
	boolean gps = false;
	boolean upload = false;
	boolean fix = false;
	
	boolean locationError = false;
	
	/**
	 * trackNumber is stored with every row; trackpoint counts accepted moves since clear and is
	 * used to let the first point through the filters.
	 */
	int trackNumber = 1;
	int trackpoint = 0;
	int error = 0;
	
	int SqlItems;
		
	boolean alertDialogPref = false;
	
	TextView txtLatitude;
	TextView txtLongitude;
	
	double currentLatitude;
	double currentLongitude;
	
	String urlAddress = "";	
	int uploads = 1;
	int logs = 0;
	int listviewItems;
	Boolean database;
	
	String check_user_string;
	boolean check_user_boolean = false;	
	boolean internet_connection = false;	
	
	MyCount counter;
	
	/**
	 * lat1 and lon1 hold the previous point and lat2 and lon2 the current one; distancePart is the
	 * last computed step and distanceAll the running total, all in kilometres.
	 */
	double lat1 = 0;
	double lat2 = 0;
	double lon1 = 0;
	double lon2 = 0;
	double distancePart = 0;
	double distanceAll = 0;
	/**
	 * Total distance is shown with three decimals, so one metre is the smallest visible step.
	 */
	DecimalFormat df = new DecimalFormat("#0.000");
	int altitude;
	int maxAltitude;
	
	boolean notificationVisible;
	boolean showInNotificationBar;

	// Notification
	private NotificationManager gpsNotifyManager;
	private int NOTIFICATION_ID;		
		
	String v_old;
	String v_new;
	int activityResult;
	
	TextView txtUploads;
	TextView txtAltitude;
	TextView txtSpeed;
	TextView txtDistance;
	TextView txtTime;
	TextView txtTrack;		
	
@Override
public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.main);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   					
		
		// The track number is stored as a string preference; an empty value falls back to track 1.
		String trackString = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("track_number", "1");
		if (trackString == null || trackString.length() <= 0) {
			trackNumber = 1;			
		} else {
			trackNumber = Integer.valueOf(trackString);
		}		

		txtUploads 	= (TextView)findViewById(R.id.txtUploads);	

		txtLatitude = (TextView)findViewById(R.id.txtLatitude);
		txtLongitude = (TextView)findViewById(R.id.txtLongitude);
		txtAltitude = (TextView)findViewById(R.id.txtAltitude);
		txtSpeed = (TextView)findViewById(R.id.txtSpeed);
		txtDistance = (TextView)findViewById(R.id.txtDistance);
		txtTime = (TextView)findViewById(R.id.txtTime);		

		ListView list = (ListView) findViewById(R.id.lvwData);		
		list.setTextFilterEnabled(true);
			
		AdapterView.OnItemClickListener clickListner = new AdapterView.OnItemClickListener() 
		{
		        @Override
		         public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		         {
		        // Each row text begins with the _id followed by a comma, so the first split field
		        // is the database key passed on for deletion.
		        String[] id_sub = TextUtils.split(lv_arr[position], ",");
		        deleteID(id_sub[0]);
		         } 
		};
				
			list.setOnItemClickListener(clickListner);	
					
		    final ToggleButton toggleButtonbtnGPS = (ToggleButton) findViewById(R.id.btnGPS);        
		    toggleButtonbtnGPS.setOnClickListener(new View.OnClickListener() {       	 
		        @Override
		        public void onClick(View v) {
		        // Interval must run before counter.start, because Interval is where a new MyCount
		        // with the current gpsInterval is created. fix is cleared so the off branch can
		        // tell whether any location arrived during this session.
		        if (((ToggleButton)v).isChecked()) {      	
		        		gps = true;
		        		GetPreferences();   
		        		Interval();   
		        		counter.start();
		        		fix = false;
		        		txtLatitude.setText("Waiting for GPS fix...");
		        		txtLongitude.setText("");
		        		txtAltitude.setText("");
		        		txtSpeed.setText("");
		            } else {	
		            	gps = false;
		            	// The timer is cancelled first so no logTrack runs after the listener is
		            	// removed; the views are blanked only when no fix ever arrived, leaving
		            	// the last position visible otherwise.
		            	counter.cancel();
		        		Interval();  
		        		if (fix == false) {
		        			txtLatitude.setText("");
			        		txtLongitude.setText("");
			        		txtAltitude.setText("");
			        		txtSpeed.setText("");
		        		}
		            }
		         }
		    });					
			
		// clear sets up the list adapter and blank views before the stored rows are loaded; the
		// table is created before openDB and DistanceTimeDB query it.
		clear();
		GetPreferences();
		createDBAndDBTabled();	
		openDB();
		DistanceTimeDB();	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Request codes match those passed to startActivityForResult: 0 is Settings, 1 the GPS
		// items screen and 2 the info screen. After Settings only the preferences and list are
		// reloaded; the other two also recompute distance and time, since rows may have been
		// deleted there.
		switch (requestCode) {
		case 0 : //Settings
			GetPreferences();
			openDB();
			break;
		case 1 : //GPS-Items	
			GetPreferences();
			openDB();
			DistanceTimeDB();
			break;
		case 2 : //GPS-info	
			GetPreferences();
			openDB();
			DistanceTimeDB();
			break;
		}
	}	
	
	/**
	 * Reads every setting from string preferences, converting units on the way. An empty value or
	 * "0" selects a built-in default and writes a default string back. For example min_distance
	 * "0" sets minDistance to 0.01 km for this run, while "5" is stored, so the next read gives
	 * 0.005 km. Because everything sits in one try block, a parse error stops at that setting and
	 * leaves the later fields with their previous values.
	 */
	private void GetPreferences() {		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			
			provider = Integer.valueOf(prefs.getString("provider", "0"));
			
			username = prefs.getString("username", "");   	
			password =prefs.getString("password", "");
					
			// Seconds to milliseconds, e.g. the default "10" gives 10000.
			gpsInterval = Integer.valueOf(prefs.getString("gps_interval", "10"))*1000;
						
			String gps_MinDist = prefs.getString("min_distance", "5");
			if (gps_MinDist == null || gps_MinDist.length() <= 0 || gps_MinDist.equals("0")) {
				minDistance = 0.01;	
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("min_distance", "5");
				editor.commit();
			} else {
				// Metres to kilometres, e.g. "5" gives 0.005.
				minDistance = Double.parseDouble(gps_MinDist)/1000;			
			}			
			
			String listviewItemsString = prefs.getString("visible_gps_items", "20");
			if (listviewItemsString == null || listviewItemsString.length() <= 0 || listviewItemsString.equals("0")) {
				listviewItems = 20;	
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("visible_gps_items", "20");
				editor.commit();
			} else {
				listviewItems = Integer.valueOf(listviewItemsString);			
			}						
			
			String gps_MaxDist = prefs.getString("max_distance", "1000");
			if (gps_MaxDist == null || gps_MaxDist.length() <= 0 || gps_MaxDist.equals("0")) {
				maxDistance = 1;	
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("max_distance", "1000");
				editor.commit();
			} else {
				// Metres to kilometres, e.g. the default "1000" gives 1.0 km, the largest step
				// logTrack accepts between two points.
				maxDistance = Double.parseDouble(gps_MaxDist)/1000;			
			}
			
			String maxAltitudeString = prefs.getString("max_altitude", "2000");
			if (maxAltitudeString == null || maxAltitudeString.length() <= 0 || maxAltitudeString.equals("0")) {
				maxAltitude = 2000;	
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("max_altitude", "2000");
				editor.commit();
			} else {
				maxAltitude = Integer.valueOf(maxAltitudeString);		
			}

			String trackString = prefs.getString("track_number", "1");
			if (trackString == null || trackString.length() <= 0 || trackString.equals("0")) {
				trackNumber = 1;	
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("track_number", "1");
				editor.commit();
			} else {
				trackNumber = Integer.valueOf(trackString);	
			}			
			txtTrack.setText(trackNumber + "");
			
		} catch (Exception ex){
			if (alertDialogPref) {AlertDialog("GetPreferences Error:\n",ex.getMessage());}						
		}
	}
	
	/**
	 * Starts or stops location updates depending on gps. The minimum distance is converted back to
	 * metres for the location manager, e.g. 0.005 km becomes 5.0 m. Latitude and longitude are
	 * shown white for GPS and red for network positions. A fresh MyCount is built on every start,
	 * so a changed interval takes effect on the next toggle.
	 */
	private void Interval() {
		try {			
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);			
			
			if (gps) {							
				if (provider == 0) {
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsInterval, (float)(minDistance*1000), locationListener);
					txtLatitude.setTextColor(Color.WHITE);	
					txtLongitude.setTextColor(Color.WHITE);	
				} else if (provider == 1) {	
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsInterval, (float)(minDistance*1000), locationListener);
					txtLatitude.setTextColor(Color.RED);	
					txtLongitude.setTextColor(Color.RED);						
				}			
				counter = new MyCount(gpsInterval, 1000);	
			} else {				
				// Turning off removes the same listener instance that was registered, which stops
				// all callbacks.
				lm.removeUpdates(locationListener);
			}		
		} catch (Exception ex){
			if (alertDialogPref) {AlertDialog("Interval Error:\n",ex.getMessage());}						
		}
	}	
	
	 /**
	  * Shows each new location and keeps its coordinates for the notification. logTrack later
	  * parses the latitude and longitude back from these views, so their text is the data that
	  * gets stored.
	  */
	 private final LocationListener locationListener = new LocationListener() 
	 { 
	        public void onLocationChanged(Location location) 
	        { 
	        	try {
	        		fix = true;
	        		
		        	txtLatitude.setText(location.getLatitude() + ""); 
		        	txtLongitude.setText(location.getLongitude() + ""); 
		        	// Altitude is truncated to whole metres; logTrack compares this int with
		        	// maxAltitude.
		        	altitude = (int) location.getAltitude();
		        	txtAltitude.setText(altitude + " m"); 
		        	
		        	currentLatitude = location.getLatitude();
		        	currentLongitude = location.getLongitude();
		        	
		        	// m/s to km/h
		        	DecimalFormat speedFormat = (DecimalFormat)
		        	DecimalFormat.getInstance(Locale.US);
		        	speedFormat.applyPattern("0.00");
		        	
		        	// Multiplying by 3.6 turns m/s into km/h, e.g. 2.5 m/s shows "9.00 km/h"; the
		        	// US locale always gives a dot as the decimal separator.
		        	txtSpeed.setText(speedFormat.format(location.getSpeed()*3.6) + " km/h");
		        	
	        	} catch (Exception ex){
					if (alertDialogPref) {AlertDialog("LocationListener Error:\n",ex.getMessage());}					
				} 
	        } 

	        public void onProviderDisabled(String provider) {} 

	        public void onProviderEnabled(String provider) {} 

	        public void onStatusChanged(String provider, int status, Bundle extras) {}     
	}; 
	 
	/**
	 * Countdown of gpsInterval milliseconds with one-second ticks that do nothing; its end is the
	 * logging trigger, so a point is logged once per interval.
	 */
	public class MyCount extends CountDownTimer
	{
		public MyCount(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}
		
		// Log a track point at the end of each interval and start the next one
		@Override
		public void onFinish()
		{
			logTrack();
			counter.start(); 
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}
	}	
	
	/**
	 * Stores the current point only if it has moved more than minDistance from the previous point.
	 * Until a fix arrives the latitude view holds the waiting text, the parse throws, and the
	 * catch counts the failure in error. The stored list and the distance and time totals are
	 * refreshed after each accepted move.
	 */
	public void logTrack() {
		try{			
			if (!txtLatitude.getText().equals("")) {
				lat2 = Double.parseDouble(txtLatitude.getText().toString());
				lon2 = Double.parseDouble(txtLongitude.getText().toString());			
				distancePart = distance(lat1, lat2, lon1, lon2);
				if (distancePart > minDistance) {
		        	trackpoint++;
					// && binds tighter than ||, so a point passes when altitude is between 0 and
					// maxAltitude and the step is at most maxDistance, or when it is the first
					// point. The first step is measured from 0,0 and is thousands of kilometres,
					// so without trackpoint <= 1 the first point would always be rejected.
					if (altitude <= maxAltitude && altitude >= 0 && !(distancePart > maxDistance) || trackpoint <= 1) {
							locationError = false;
					} else {
						locationError = true;
					}
					
					// Only steps from the third accepted point on are added, and only when the
					// previous coordinates are positive, which skips the step from 0,0.
					if (lat1 > 0 && lon1 > 0 && trackpoint > 2 && locationError == false) {							
						distanceAll = distanceAll + distance(lat1, lat2, lon1, lon2);					
					}		
					
					if (upload == true && locationError == false) {					
						
						String altitude_string = String.valueOf(altitude);
						
						// Comma-separated record: timestamp, username, MD5 hex of the password,
						// track, altitude, latitude and longitude; it is sent URL-encoded as the
						// single form field nm.
						String str = timestamp() + "," + username + "," + md5(password) + "," + trackNumber + "," + altitude_string + "," + txtLatitude.getText().toString() + "," + txtLongitude.getText().toString();						
						
						   // Construct data
						   String data = URLEncoder.encode("nm", "UTF-8") + "=" + URLEncoder.encode(str, "UTF-8");
						   
					       webUpload(data);       
					        
					       String track_string = String.valueOf(trackNumber);
					  	        
					       // Rows sent to the server carry "*" in the upload column, rows kept
					       // only locally carry an empty string.
					       addItemDB(timestamp(), track_string, altitude_string, txtLatitude.getText().toString(), txtLongitude.getText().toString(), "*");		
						
					} else if (upload == false && locationError == false) {		
						
						String track_string = String.valueOf(trackNumber);	
						String altitude_string = String.valueOf(altitude);												
						
						addItemDB(timestamp(), track_string, altitude_string, txtLatitude.getText().toString(), txtLongitude.getText().toString(), "");		
					}				
					
					// DistanceTimeDB recomputes distanceAll from every stored row, replacing the
					// value added above, and moves lat1 and lon1 to the last stored row.
					openDB();
					DistanceTimeDB();
		
					// The previous point advances to the current fix even when the point was
					// rejected, so the next step is measured from here.
					lat1 = Double.parseDouble(txtLatitude.getText().toString());
					lon1 = Double.parseDouble(txtLongitude.getText().toString());	
				}			
			}
		}
		catch (Exception ex) {  	
			if (alertDialogPref) {AlertDialog("Upload Error:\n",ex.getMessage());}  
			error++;     
		}
	}	
	
	// Approximate distance in km, about 111.3 km per degree
	public double distance(double lat1, double lat2, double lon1, double lon2) {
	    // Flat-earth approximation in kilometres: one degree of latitude counts as 111.3 km and a
	    // degree of longitude is shortened by the cosine of the mean latitude. 0.01745 is degrees
	    // to radians. Example: 0.001 degrees of latitude gives 0.1113 km; 0.001 degrees of
	    // longitude at 60 degrees latitude gives about 0.0557 km.
	    double dy = 111.3 * (lat1 - lat2);
	    double theta_degrees = ((lat1 + lat2)/2.0)*0.01745;
	    try {
	    	double dx=111.3*Math.cos(theta_degrees)*(lon1-lon2);
			// The result is also written to the distancePart field, so calling this overwrites
			// that field as a side effect.
			distancePart=Math.sqrt((dx*dx+dy*dy));
	    }	      
		catch (Exception ex) {  	
			if (alertDialogPref) {AlertDialog("Function distance Error:\n",ex.getMessage());}  
		}
		return distancePart;
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		try	{
			switch (touchevent.getAction()) {
			case MotionEvent.ACTION_DOWN: 
			{
				x_start = touchevent.getX();
				y_start = touchevent.getY();
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				x_end = touchevent.getX();
				y_end = touchevent.getY();

				// Swipe to the left opens the GPS items
				if ((x_start - x_end) > 75 ) {      
					try {
						Intent gpsitems = new Intent(GpsLocationLite.this, GpsItems.class);
						startActivityForResult(gpsitems, 1);				
						} catch (Exception e) {    		
							AlertDialog("", "Error: " + e.getMessage());
						}	
					}
				break;
				}
			}
		} catch (Exception ex){
			if (alertDialogPref) {AlertDialog("Upload Error:\n",ex.getMessage());}  						
		} 
		// Returning true consumes every touch event that reaches the activity.
		return true;
	}
	
		/**
		 * Returns the MD5 digest as 32 lowercase hex digits, or null when MD5 is unavailable. The
		 * string is encoded with the platform default charset.
		 */
		public static String md5(String string) {
		    byte[] hash;

		    try {
		        hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
		    } catch (NoSuchAlgorithmException e) {
		        Log.e("MD5", e.getMessage());
		        return null;
		    }

		    StringBuilder hex = new StringBuilder(hash.length * 2);
		    for (byte b : hash) {
		        // Bytes below 16 give one hex digit, so a leading zero keeps every byte at two
		        // characters, e.g. 0x0a becomes "0a" not "a".
		        if ((b & 0xFF) < 0x10) hex.append("0");
		        hex.append(Integer.toHexString(b & 0xFF));          
		    }

		    return hex.toString();
		}
	
	  /**
	   * Local time in the same pattern that DistanceTimeDB parses; the 19 characters fit the
	   * varchar(20) timestamp column.
	   */
	  public static String timestamp() {
		  	SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    Date d = new Date(System.currentTimeMillis());
		    String s = f.format(d);
		    return s;
	    }
	
	  /**
	   * Resets the distance tracking so the next logged point is treated as the first, blanks
	   * every display and empties the list. It does not touch the database.
	   */
	  public void clear() {
			uploads = 1;
			distanceAll = 0;
			distancePart = 0;
			trackpoint = 0;
			lat1 = 0;
			lat2 = 0;
			lon1 = 0;
			lon2 = 0;	
			txtDistance.setText("");
			txtUploads.setText("");
			txtLatitude.setText("");
			txtLongitude.setText("");
			txtAltitude.setText("");
			txtSpeed.setText("");
			txtTime.setText("");

			listItems.clear();
			ListView list = (ListView) findViewById(R.id.lvwData);
			adapter = new ListItemsAdapter(listItems);
			list.setAdapter(adapter);	
	  }
	 
	  
	public void AlertDialog(String title, String note) {    	
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
		    ad.setTitle(title);        
		    ad.setMessage(note);
		    ad.setPositiveButton("OK", null);
		    ad.show();	    				 
	   }	  
	
	public void toast(String note) { 
		Toast.makeText(getBaseContext(), note, Toast.LENGTH_LONG).show();   			
	}		
	  
	 
		/**
		 * Creates the table when absent. Every column except _id is text, so numbers are stored as
		 * strings and parsed back when read. database is set in finally, so it becomes true even
		 * if creation throws.
		 */
		public void createDBAndDBTabled() {   	 
			SQLiteDatabase myDB = null;
				try {   			
					myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);         	 
					myDB.execSQL("CREATE TABLE IF NOT EXISTS "	
					+ MY_DB_TABLE
					+" (_id integer primary key autoincrement, timestamp varchar(20), track varchar(4), altitude varchar(5), latitude varchar(20), longitude varchar(20), upload varchar(1));");					
		        } finally {
		                if (myDB != null)
		                        myDB.close();
		                database = true;
		            }
				} 
		
		/**
		 * Values go in as bind arguments, so commas or quotes inside them need no escaping. Each
		 * call opens and closes its own connection.
		 */
		public void addItemDB(String timestamp, String track, String altitude, String latitude, String longitude, String upload) {
		        SQLiteDatabase myDB = null;                
		        try {                   
		        		myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);        
		                myDB.execSQL("INSERT INTO "+ MY_DB_TABLE + //modifier
		                "(timestamp, track, altitude, latitude, longitude, upload)" + //columns
		                        " VALUES (?,?,?,?,?,?);", //data
		                        new Object[] {timestamp, track, altitude, latitude, longitude, upload});                                
		        } finally {
		                if (myDB != null)
		                        myDB.close();
		        }		        				        
		}	
		  
		
		/**
		 * Reloads the list with the newest listviewItems rows, highest _id first. Each row text
		 * has the form "id, timestamp, track, altitude" then a line break and "latitude,
		 * longitude"; the click handler relies on the id coming first. The upload column is read
		 * by the query but not shown.
		 */
		public void openDB() {
			SQLiteDatabase myDB = null;
			try {
					int listRows = 0;
					myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);

					Cursor c = myDB.rawQuery("SELECT _id, timestamp, track, altitude, latitude, longitude, upload FROM " + MY_DB_TABLE + " ORDER BY _id DESC LIMIT "+ listviewItems +"", null);
					startManagingCursor(c);
					lv_arr = new String[c.getCount()];

					while (c.moveToNext()) {
						int _id = c.getInt(c.getColumnIndex("_id"));
						String timestamp = c.getString(c.getColumnIndex("timestamp"));
						String track = c.getString(c.getColumnIndex("track"));
						String altitude = c.getString(c.getColumnIndex("altitude"));
						String latitude = c.getString(c.getColumnIndex("latitude"));
						String longitude = c.getString(c.getColumnIndex("longitude"));
						
						String _id_string = Integer.toString(_id);					
						String item = _id_string + ", " + timestamp + ", " + track + ", " + altitude + "\n" + latitude + ", " + longitude;	
						
							lv_arr[listRows] = item;						
						listRows++;						
						}

					// An empty table resets all displays and the distance state through clear.
					if (listRows == 0) {
						clear();		
					}					
					
					listItems.clear();

					// Only the count matters here; getView fetches the text from lv_arr at the
					// same position.
					for(int i=0; i<listRows;i++) {
						Object lei = new Object();
						listItems.add(lei);
					}

					ListView list = (ListView) findViewById(R.id.lvwData);
					adapter = new ListItemsAdapter(listItems);
					list.setAdapter(adapter);			

					stopManagingCursor(c);
					c.close();
				} finally {
						if (myDB != null)
							myDB.close();
				}
			}	
		
		   /**
		    * Asks for confirmation before dropping all rows; "No" just closes the dialog.
		    */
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
	
			   alertbox.setNegativeButton("No",  new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface arg0, int arg1) {
				     }
			     });    	    
			   alertbox.show();      
				
		   }	

		   /**
		    * Drops and recreates the table, which empties it and restarts _id numbering, then
		    * empties the list and resets the displays.
		    */
		   public void dropDatabase() {
		        SQLiteDatabase myDB = null;
		        try {               	
		        		myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
		                myDB.execSQL("DROP TABLE IF EXISTS " + MY_DB_TABLE+";");
		                createDBAndDBTabled();
						listItems.clear();
						ListView list = (ListView) findViewById(R.id.lvwData);
						adapter = new ListItemsAdapter(listItems);
						list.setAdapter(adapter);
						clear();
		        } finally {
		                if (myDB != null)
		                        myDB.close();
		        }
		   } 	
		   
			/**
			 * Offers a two-item dialog for one row; choosing the first item deletes the row by its
			 * numeric id, then reloads the list and recomputes distance and time without it.
			 */
			public void deleteID(String ID) {		
				final String id = ID;
				CharSequence[] items = {"Delete ID", "Cancel"};			
			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Item ID: " + id);
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        if( item == 0 ){
				        	int IDint = Integer.parseInt(id);
				            deleteItem(IDint);
				            openDB();
				            DistanceTimeDB();
				            }
				}});

				AlertDialog alert = builder.create();
				alert.show();
		}		   

	    /**
	     * Posts the form data: enabling output makes the connection send a POST, and the body must
	     * be written before the response is read. Every response line is shown in its own dialog.
	     * Failures are counted in error, and the point is still stored locally afterwards by
	     * logTrack.
	     */
	    public void webUpload(String data) {
	    	try {
	    		urlAddress = "http://tracks.example/import.php";
				   
				   URL url = new URL(urlAddress);
				   URLConnection conn = url.openConnection();
				   conn.setDoOutput(true);
				   OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				   wr.write(data);
				   wr.flush();
	
				   //Read the responds by the server
				   
				   BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				   String line;
				   while ((line = rd.readLine()) != null) {
					   AlertDialog("Line:", line);
				   }
				   rd.close();
				   wr.close();
						   				         
		      }
		      catch (Exception ex){
		    	  if (alertDialogPref) {AlertDialog("UploadTable Error:\n",ex.getMessage());}  						
		    	  error++;
		      } 	
		   }    
	    
	    /**
	     * The notification manager is fetched here before ShowNotification uses it, so
	     * ShowNotification depends on being called through this method.
	     */
	    private void Notify(){
			if (showInNotificationBar)
			{
				gpsNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				ShowNotification();
			}
			else
				RemoveNotification();
		}
	    
	    /**
	     * Cancels only when this activity has shown a notification; the flag is cleared in finally
	     * even if cancelling fails.
	     */
	    private void RemoveNotification()
		{				
			try
			{				
				if(notificationVisible)
				{
					gpsNotifyManager.cancelAll();
				}
			}
			catch(Exception ex){}
			finally { notificationVisible=false; }
		}
		
		/**
		 * Builds an ongoing notification that reopens this activity when tapped. It shows the
		 * latest coordinates once both are non-zero and the app title otherwise. It always uses
		 * NOTIFICATION_ID, so each call replaces the previous notification instead of adding one.
		 */
		private void ShowNotification()
		{
			Intent contentIntent = new Intent(this, GpsLocationLite.class);
			PendingIntent pending = PendingIntent.getActivity(getBaseContext(), 0, contentIntent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Notification notification = new Notification(R.drawable.gpsstatus, null, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			String contentText = "GPS Location Lite";
			
	        NumberFormat nf = new DecimalFormat("###.#########");	
			
			if (currentLatitude != 0 && currentLongitude != 0)
			contentText = "Lat: " + nf.format(currentLatitude) + ", Lon: " + nf.format(currentLongitude);
			
			notification.setLatestEventInfo(getBaseContext(), "GPS Location Lite", contentText, pending);

			gpsNotifyManager.notify(NOTIFICATION_ID, notification);
			notificationVisible = true;
		}	    
	    
	    /**
	     * Counts all stored rows into the SqlItems field; the Delete menu uses this count to
	     * choose between the confirmation dialog and the empty-table message.
	     */
	    public void SqlItems() {
	        SQLiteDatabase myDB = null;
	        try {
	                	myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
	                	Cursor c = myDB.rawQuery("SELECT _id FROM " + MY_DB_TABLE + " ORDER BY _id DESC", null);
						
						SqlItems = c.getCount();
						c.close();
	        } finally {
	                if (myDB != null)
	                        myDB.close();
	        }
	   } 	    
	    
		   /**
		    * The id is an int, so the quoted value is digits only. The list is reloaded here and
		    * again by deleteID after this returns.
		    */
		   public void deleteItem(int ID) {
			   	SQLiteDatabase myDB = null;
			   	try {
			   		myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
			   		myDB.execSQL("DELETE FROM " + MY_DB_TABLE + " WHERE _id='"+ ID +"'");
			   		} finally {
			   			if (myDB != null)
			   				myDB.close();	      
			   			}
			   	GetPreferences();
			   	SqlItems();
			   	openDB();
			   }		   
		   
		   /**
		    * Walks all rows from oldest to newest, whatever their track number, summing the step
		    * between each pair of consecutive points. It reports the time between the first and
		    * last timestamps. It also leaves lat1 and lon1 at the last row, which logTrack then
		    * overwrites. With no rows both displays keep their current text.
		    */
		   public void DistanceTimeDB() {
		        SQLiteDatabase myDB = null;
		        try {
	            	distanceAll = 0;		
	            	int rows = 0;
				    int distanceRows = 0;
	            	
					String timestamp = null;
					
					String dateTimeStart = null;					
					String dateTimeStop = null;	
					
	        		myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
	        		Cursor c = myDB.rawQuery("SELECT timestamp, latitude, longitude FROM " + MY_DB_TABLE + " ORDER BY _id", null);
					
	        		startManagingCursor(c);
					
					while (c.moveToNext()) {		
	               	timestamp = c.getString(c.getColumnIndex("timestamp"));
	                String latitude = c.getString(c.getColumnIndex("latitude"));
	                String longitude = c.getString(c.getColumnIndex("longitude"));
	                
	    	    	lat2 = Double.valueOf(latitude);
	    	    	lon2 = Double.valueOf(longitude);
						
	        		rows++;	
	        		distanceRows++;	        		
	        		
	        		if (rows == 1) {
	        			dateTimeStart = timestamp;
	        		}

		    		// The first row has no predecessor, so summing starts at the second row.
		    		if (distanceRows > 1) {
		    			distanceAll = distanceAll + distance(lat1, lat2, lon1, lon2);
					}
					
		    		lat1 = Double.valueOf(latitude);
		    		lon1 = Double.valueOf(longitude);
	        	}	        		
	        		
	        		stopManagingCursor(c);
	        		c.close();
					
					if (distanceRows > 0) {
						dateTimeStop = timestamp;  			
						
				  	 	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				  	 	try {
					  	 	java.util.Date d1 = formatter.parse(dateTimeStart);
					  	 	java.util.Date d2 = formatter.parse(dateTimeStop);
					  	 	
						  	// Days are folded into the hours, e.g. 1 day 2 h 3 min 4 s shows as
						  	// "26:03:04"; the parse uses the same pattern that timestamp writes.
						  	long different = d2.getTime() - d1.getTime();

						    long secondsInMilli = 1000;
						    long minutesInMilli = secondsInMilli * 60;
						    long hoursInMilli = minutesInMilli * 60;
						    long daysInMilli = hoursInMilli * 24;
						    int days = (int)(different / daysInMilli);
						    different = different % daysInMilli;						
						    int hours = (int)(different / hoursInMilli);
						    different = different % hoursInMilli;
						    int minutes = (int)( different / minutesInMilli);
						    different = different % minutesInMilli;
						    int seconds_dif = (int)(different / secondsInMilli);
						    hours = hours + (days * 24);
						    
							txtTime.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds_dif));				  	 	  
				  	 	} catch (ParseException e) {
				  	 		e.printStackTrace();
				  	 	}				   
						
					    txtDistance.setText(df.format(distanceAll) + " km");
					}					
	        } finally {
	                if (myDB != null)
	                        myDB.close();
	        }
		   }		   

			public void test() {
				AlertDialog("", "Provider: " + provider);
			}
			
			/**
			 * The item ids 0 to 4 are the cases handled in onOptionsItemSelected.
			 */
			@Override
			public boolean onCreateOptionsMenu(Menu menu) {
				super.onCreateOptionsMenu(menu);
				
				menu.add(0, 0, 0, "GPS-Items").setIcon(R.drawable.ic_menu_tracks);
				menu.add(0, 1, 1, "Settings").setIcon(R.drawable.ic_menu_preferences);
				menu.add(0, 2, 2, "Delete").setIcon(R.drawable.ic_menu_delete);
				menu.add(0, 3, 3, "Info").setIcon(R.drawable.ic_menu_help);
				menu.add(0, 4, 4, "Exit").setIcon(R.drawable.ic_menu_close_clear_cancel);	
				
				return true;
			}			
			
			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
						switch (item.getItemId()) {
						case 0 : //GPS-Items		        	
							Intent gpsitems = new Intent(GpsLocationLite.this, GpsItems.class);
							startActivityForResult(gpsitems, 1);							
							break;
						case 1 :  //Settings
							try {
								// Settings can only open while GPS is off, so preferences never
								// change under a running timer and listener.
								if (gps == false) {
									Intent settingsActivity = new Intent(getBaseContext(), Settings.class);
									startActivityForResult(settingsActivity, 0);		        
								} else { 
									toast("First turn GPS OFF");
								}
							}
							catch (Exception ex) {
								AlertDialog("Error:\n",ex.getMessage());    	              
							}	
							break;
						case 2 : //Delete
							SqlItems();
		    	    	  	if (SqlItems > 0)
							{ DropDatabaseDialog(); } else { clear(); AlertDialog("", "No GPS-Item in the Database"); }
							break;						
						case 3 : //GPS-info	
					    	Intent gpsinfo = new Intent(GpsLocationLite.this, GpsLiteInfo.class);
					    	startActivityForResult(gpsinfo, 2);		
							break;
						case 4 :  //Exit
							// Location updates are removed, and the timer cancelled when upload is
							// on, before the process exits.
							if (gps == true) {
								gps = false;
								Interval();
							}  
							if (upload == true) {
								counter.cancel();
				        		upload = false;
							}	
							System.exit(0);	
							break;							
						}					
				 return false;
			}
			
			/**
			 * Inflates a new row each time and fills it from lv_arr; the items in listItems only
			 * set the row count.
			 */
			private class ListItemsAdapter extends ArrayAdapter<Object> {

				public ListItemsAdapter(List<Object> items) {
					super(GpsLocationLite.this, android.R.layout.simple_list_item_1, items);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View itemView = getLayoutInflater().inflate(R.layout.list_items, null);
					ViewHolder holder = new ViewHolder();
					holder.text = (TextView)itemView.findViewById(R.id.text);
					itemView.setTag(holder);
					holder.text.setText(lv_arr[position]);
					return itemView;

				}

				private class ViewHolder {
					TextView text;
			}
		}
		  
}
